/*
 * The contract shared by outgoing UAP packs: serialize, and expose the routing target and request
 * id.
 */
package cms.tmx.uap.protocol;

import io.netty.buffer.ByteBuf;

/**
 * What the UAP encoders write: a pack that serializes itself into one buffer whose capacity is
 * exactly its encoded length.
 */
public interface Pack {
	ByteBuf encode();

	int getServerType();

	String getRequestID();
}
