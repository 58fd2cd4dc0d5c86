package bluetooth.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Bluetooth receipt printer with card reader, spoken to over its serial socket's
 * streams. The byte protocol (ESC = 0x1B, FS = 0x1C, LF = 0x0A, ETX = 0x03):
 * <pre>
 *   ESC '@'      reset the printer (reset())
 *   ESC '!' n    print mode, bits: 0x01 small font, 0x08 bold, 0x10 double height, 0x20 double width
 *   ESC 'a' n    alignment: 0 left, 1 centre, 2 right
 *   LF           print the line and start a new one
 *   ESC 'J' n    feed the paper n dot rows, n = 0..255 (feedPaper(), sent in steps of at most 255)
 *   FS 'M'       read a card: the reader answers with the card's tracks as ASCII text, each track
 *                (1, 2, 3; empty when absent) ended by LF, the whole answer ended by ETX.
 *                An answer of ETX alone means no card.
 * </pre>
 * printTaggedText turns the app's tags into these bytes: {reset} normal mode and left alignment,
 * {center} {right} alignment, {w} {h} double width / height, {b} {/b} bold on / off, {s} small font,
 * {br} LF; any other text (an unknown tag too) is printed as it is, encoded in the given charset.
 */
public class Printer
{
	private static final int ESC = 0x1B;
	private static final int FS = 0x1C;
	private static final int LF = 0x0A;
	private static final int ETX = 0x03;

	// How long readTracks waits for the card's answer
	private static final int READ_TIMEOUT_MS = 20000;

	private final InputStream in;
	private final OutputStream out;

	public Printer(InputStream in, OutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	public void reset() throws IOException
	{
		send(new byte[] { ESC, '@' });
	}

	public void printTaggedText(String text, String charset) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int mode = 0;
		int pos = 0;
		while (pos < text.length())
		{
			int start = text.indexOf('{', pos);
			int end = start < 0 ? -1 : text.indexOf('}', start);
			if (end < 0)
			{
				b.write(text.substring(pos).getBytes(charset));
				break;
			}
			b.write(text.substring(pos, start).getBytes(charset));
			String tag = text.substring(start + 1, end);
			int newMode = mode;
			if (tag.equals("reset"))
			{
				newMode = 0;
				b.write(new byte[] { ESC, 'a', 0 });
			}
			else if (tag.equals("center"))
				b.write(new byte[] { ESC, 'a', 1 });
			else if (tag.equals("right"))
				b.write(new byte[] { ESC, 'a', 2 });
			else if (tag.equals("w"))
				newMode |= 0x20;
			else if (tag.equals("h"))
				newMode |= 0x10;
			else if (tag.equals("b"))
				newMode |= 0x08;
			else if (tag.equals("/b"))
				newMode &= ~0x08;
			else if (tag.equals("s"))
				newMode |= 0x01;
			else if (tag.equals("br"))
				b.write(LF);
			else
				b.write(text.substring(start, end + 1).getBytes(charset));
			if (newMode != mode || tag.equals("reset"))
				b.write(new byte[] { ESC, '!', (byte)newMode });
			mode = newMode;
			pos = end + 1;
		}
		send(b.toByteArray());
	}

	public void feedPaper(int lines) throws IOException
	{
		for (int left = lines; left > 0; left -= 255)
			send(new byte[] { ESC, 'J', (byte)Math.min(left, 255) });
	}

	/**
	 * Asks the reader for a card and returns its tracks (index 0 = track 1), or null when no card or
	 * no complete answer comes within READ_TIMEOUT_MS.
	 */
	public String[] readTracks() throws IOException
	{
		in.skip(in.available());
		send(new byte[] { FS, 'M' });
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline)
		{
			if (in.available() == 0)
			{
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
					return null;
				}
				continue;
			}
			int c = in.read();
			if (c < 0)
				return null;
			if (c == ETX)
				return answer.size() == 0 ? null : answer.toString("US-ASCII").split("\n");
			answer.write(c);
		}
		return null;
	}

	private void send(byte[] bytes) throws IOException
	{
		out.write(bytes);
		out.flush();
	}
}
