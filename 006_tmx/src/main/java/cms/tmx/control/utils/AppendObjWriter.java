package cms.tmx.control.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

//Object写入流
public abstract class AppendObjWriter extends ObjectOutputStream {

	private AppendObjWriter(File file) throws IOException {
		super(new FileOutputStream(file, true));
	}

	/**
	 * The stream header is written only when the file is empty; appending to an existing file
	 * writes a reset marker instead, so a single ObjectInputStream reads on and drops the earlier
	 * back-reference handles, as this writer's numbering starts again.
	 */
	@Override
	public void writeStreamHeader() throws IOException {
		if(this.getFile()!=null) {
			if (this.getFile().length() == 0) {
				super.writeStreamHeader();
			} else {
				reset();
			}
		}else {
			super.writeStreamHeader();
		}
	}

	/**
	 * The anonymous subclass supplies the file, because the super constructor calls
	 * writeStreamHeader before any field of this class could be set.
	 */
	public static AppendObjWriter getInstance(File file) throws IOException {
		return new AppendObjWriter(file) {
			@Override
			protected File getFile() {
				return file;
			}
		};

	}

	protected abstract File getFile();
	
}
