/*
 * Decodes an image buffer into a Bitmap according to the integer mode chosen at construction. Mode
 * 0 falls back to BitmapFactory when the base decoder yields null. Every other mode passes the
 * base result through the header transform.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

public final class BitmapDecoder extends ImageDecoderBase {
	public final int mode;

	/**
	 * The mode is fixed here and read on each decode call. Zero selects the BitmapFactory
	 * fallback, and any other value selects the plain path.
	 */
	public BitmapDecoder(ImageSource decoder, int op) {
		super(7, decoder);
		this.mode = op;
	}

	@Override
	public Bitmap decode(ByteBuffer buffer, ImageHeader header) {
		Bitmap bitmap = null;
		int op = this.mode;

		switch (op) {
			case 0:
				// In mode 0 a non-null result from the base decoder is returned as is, without
				// applying header.transform.
				bitmap = super.decode(buffer, header);
				if (bitmap == null) {
					// Copies the bytes from the current position to the limit. rewind then resets
					// the position to zero, not to where it started.
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes);
					buffer.rewind();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
					// Rotation is applied before the header transform, and the unrotated bitmap is
					// recycled. Bytes BitmapFactory cannot decode give null.
					if (bmp != null && header.rotation != 0) {
						Matrix transform = new Matrix();
						transform.postRotate(header.rotation);
						Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), transform, true);
						bmp.recycle();
						bmp = rotatedBmp;
					}
					bitmap = Utils.applyTransform(bmp, header.transform);
				}
				break;
			default:
				// The same header.transform step as the fallback, applied to whatever the base
				// decoder returns.
				bitmap = Utils.applyTransform(super.decode(buffer, header), header.transform);
				break;
		}
		return bitmap;
	}

}
