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
	 * The stream header is written only when the file is empty, so objects appended to an existing
	 * file continue one stream that a single ObjectInputStream can read.
	 */
	@Override
	public void writeStreamHeader() throws IOException {
		if(this.getFile()!=null) {
			if (this.getFile().length() == 0) {
				super.writeStreamHeader();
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
