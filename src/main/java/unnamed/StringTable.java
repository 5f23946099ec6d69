/*
 * Reads fixed-width, zero-padded UTF-8 entries from a stream and returns an entry's text by index.
 * The constructor reads a width byte and a count, then copies up to width times count bytes.
 * stringAt reads from index times width up to the first zero byte.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class StringTable {

	private byte[] data;
	public int entryWidth;
	public int entryCount;

	public StringTable(DataInputStream istream) {
		try {
			entryWidth = istream.readUnsignedByte();
			entryCount = istream.readInt();

			long total = (long) entryWidth * entryCount;
			// A negative count or a total above the int range gives an empty table.
			if (entryCount < 0 || total > Integer.MAX_VALUE) {
				entryCount = 0;
				data = new byte[0];
				return;
			}

			// Grow the table with the bytes actually present in the stream.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int remaining = (int) total;
			while (remaining > 0) {
				// A short stream ends the copy early, so data can hold fewer bytes than width
				// times count; stringAt then returns an empty string for entries past its end.
				int n = istream.read(chunk, 0, Math.min(chunk.length, remaining));
				if (n < 0) {
					break;
				}
				buffer.write(chunk, 0, n);
				remaining -= n;
			}
			data = buffer.toByteArray();
		} catch (Exception ex) {

		}

		System.gc();
	}

	public String stringAt(int point) {
		if (point < 0 || point >= entryCount) {
			return "";
		}

		try {
			int iter = 0;
			int skew = point * entryWidth;
			// Entries are zero-padded to the fixed width.
			while (iter < entryWidth && data[skew] != 0) {
				iter++;
				skew++;
			}
			return new String(data, point * entryWidth, iter, "UTF-8");

		} catch (Exception ex) {
			return "";
		}
	}
}
