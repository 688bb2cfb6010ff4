/*
 * Integration tests that write tiny PNG files byte by byte into a temporary folder, run the
 * packaged jar as a child process with command-line flags, and check its console text and the list
 * files it writes. Each test makes its own scan and output folders, builds fixtures with png(),
 * launches the jar through run() or runJar(), and compares list files with expected files as sets
 * of absolute paths from lines() and paths(). The jar must already exist under target, because
 * every test either runs it from there or copies it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the packaged jar in a child process, as a user does
public class PngOptCheckerIT
{
	/**
	 * Resolved against the working directory when the class loads, and made absolute so child
	 * processes and the copy in noArgumentsScansTheJarFolder get a full path.
	 */
	static private final File mJar = new File("target/PngOptChecker.jar").getAbsoluteFile();

	/**
	 * Gives each test a fresh folder that is deleted afterwards, so tests can reuse folder names
	 * such as scan and out.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private static String run(String... args) throws Exception
	{
		return runJar(mJar, args);
	}

	private static String runJar(File jar, String... args) throws Exception
	{
		// Launches the child with the same Java installation that runs the tests, found through
		// java.home.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath()));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout means only one pipe needs draining, and the returned text
		// holds both streams.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The stream is read to its end before waitFor, so a child that prints a lot cannot block
		// on a full pipe; read returns -1 at the end, which stops the loop.
		for (int n; (n = p.getInputStream().read(buf)) > 0;)
		{
			out.write(buf, 0, n);
		}
		p.waitFor();
		// The exit code is not checked, so the tests judge the jar only by its output and the
		// files it writes.
		return out.toString("UTF-8");
	}

	/**
	 * Writes one PNG chunk: a 4-byte big-endian length, the 4-byte ASCII type, the data, then a
	 * CRC-32 over the type and data but not the length.
	 */
	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		// getValue returns the CRC as a long from 0 to 2^32-1; the cast keeps its low 32 bits,
		// which writeInt stores big-endian.
		out.writeInt((int) crc.getValue());
	}

	// 1x1 PNG, palette or truecolor, with an optional extra chunk before the image data
	private static File png(File file, boolean palette, String extra, int idats) throws IOException
	{
		// Parent folders are created so that nested names such as sub/rgb.png can be written.
		file.getParentFile().mkdirs();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(z);
		// One scanline of all zeros, starting with filter byte 0: a palette pixel is 1 index byte,
		// giving 2 bytes, and an RGB pixel is 3 bytes, giving 4.
		dos.write(new byte[palette ? 2 : 4]);
		dos.close();
		byte[] zdata = z.toByteArray();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// Width 1 and height 1 as big-endian ints, bit depth 8, color type 3 (indexed) or 2
		// (truecolor), then compression, filter and interlace 0.
		chunk(out, "IHDR", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 8, (byte) (palette ? 3 : 2), 0, 0, 0 });
		if (palette)
		{
			// A single black palette entry, which color type 3 needs before the image data.
			chunk(out, "PLTE", new byte[3]);
		}
		if (extra != null)
		{
			// The extra chunk holds one zero byte and a valid CRC, so only its type sets it apart.
			chunk(out, extra, new byte[1]);
		}
		// When idats is above 1, the zlib stream is split into exactly two IDAT chunks; for
		// example, 11 bytes split into 5 and 6.
		int half = idats > 1 ? zdata.length / 2 : zdata.length;
		chunk(out, "IDAT", Arrays.copyOfRange(zdata, 0, half));
		if (idats > 1)
		{
			chunk(out, "IDAT", Arrays.copyOfRange(zdata, half, zdata.length));
		}
		chunk(out, "IEND", new byte[0]);
		Files.write(file.toPath(), bytes.toByteArray());
		return file;
	}

	private static HashSet<String> lines(File file) throws IOException
	{
		return new HashSet<String>(Files.readAllLines(file.toPath()));
	}

	private static HashSet<String> paths(File... files)
	{
		HashSet<String> set = new HashSet<String>();
		for (File f : files)
		{
			set.add(f.getAbsolutePath());
		}
		return set;
	}

	@Test
	public void scanReportsUnoptimizedPngsOfTheTree() throws Exception
	{
		File dir = mTmp.newFolder("scan");
		File out = mTmp.newFolder("out");
		png(new File(dir, "pal.png"), true, null, 1);
		png(new File(dir, "trns.png"), true, "tRNS", 1);
		File rgb = png(new File(dir, "sub/rgb.png"), false, null, 1);
		File text = png(new File(dir, "text.png"), true, "tEXt", 1);
		File twoIdat = png(new File(dir, "two.png"), true, null, 2);
		File upper = png(new File(dir, "UP.PNG"), false, null, 1);
		png(new File(dir, "nine.9.png"), false, null, 1);
		png(new File(dir, "np.png"), false, "npTc", 1);
		png(new File(dir, "other.jpg"), false, null, 1);

		String stdout = run("-s", dir.getPath(), "-o", out.getPath());

		// Of the nine fixtures, only these four are expected in the list; the palette files,
		// nine.9.png, np.png and other.jpg must be left out.
		assertEquals(paths(rgb, text, twoIdat, upper), lines(new File(out, "UnoptPngList.txt")));
		assertTrue(stdout, stdout.contains("Unoptimized png:\n"));
		assertTrue(stdout, stdout.contains(rgb.getAbsolutePath() + "\n"));
		assertTrue(stdout, stdout.contains("4 unopt png found, saved at " + out.getPath() + File.separator + "UnoptPngList.txt"));
		// No invalid-list file is expected when every file parses.
		assertFalse(new File(out, "InvaildPng.txt").exists());
	}

	@Test
	public void invalidPngIsSavedAndPrintedUnlessHidden() throws Exception
	{
		File dir = mTmp.newFolder("scan");
		File out = mTmp.newFolder("out");
		File bad = new File(dir, "bad.png");
		Files.write(bad.toPath(), "not a png".getBytes(StandardCharsets.US_ASCII));
		File cut = png(new File(dir, "cut.png"), true, null, 1);
		byte[] whole = Files.readAllBytes(cut.toPath());
		// Removing 16 bytes drops the 12-byte IEND chunk (length, type and CRC) plus the 4-byte
		// CRC of the IDAT chunk, so the file ends inside its last chunk.
		Files.write(cut.toPath(), Arrays.copyOf(whole, whole.length - 16));

		String shown = run("-s", dir.getPath(), "-o", out.getPath());
		// The second run writes to the same output folder, so the assertion below reads the file
		// from the run with -i.
		String hidden = run("-s", dir.getPath(), "-o", out.getPath(), "-i");

		String entry = bad.getAbsolutePath() + " : Bad PNG signature";
		String cutEntry = cut.getAbsolutePath() + " : failed feed bytes";
		// Both entries are still saved under -i, so the flag only hides the console listing.
		assertEquals(new HashSet<String>(Arrays.asList(entry, cutEntry)), lines(new File(out, "InvaildPng.txt")));
		assertTrue(shown, shown.contains("Invalid png:\n"));
		assertTrue(shown, shown.contains("\n" + entry + "\n"));
		assertTrue(shown, shown.contains("2 invalid png found, details are saved at"));
		assertFalse(hidden, hidden.contains("Invalid png:"));
		assertTrue(hidden, hidden.contains("2 invalid png found"));
	}

	@Test
	public void whitelistSkipsPathsWrittenWithEitherSlash() throws Exception
	{
		File dir = mTmp.newFolder("scan");
		File out = mTmp.newFolder("out");
		File a = png(new File(dir, "a.png"), false, null, 1);
		File b = png(new File(dir, "b.png"), false, null, 1);
		File c = png(new File(dir, "c.png"), false, null, 1);
		File white = mTmp.newFile("white.txt");
		// The path of b is written with backslashes; it must still match, so only c is reported.
		Files.write(white.toPath(), Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath().replace("/", "\\")));

		run("-s", dir.getPath(), "-o", out.getPath(), "-w", white.getPath());

		assertEquals(paths(c), lines(new File(out, "UnoptPngList.txt")));
	}

	@Test
	public void outputFolderGetsFilesAndEmptyResultDeletesOldOne() throws Exception
	{
		File dir = mTmp.newFolder("scan");
		File out = mTmp.newFolder("out");
		File rgb = png(new File(dir, "rgb.png"), false, null, 1);

		// A trailing separator on the -o value must still put the list inside the folder.
		run("-s", dir.getPath(), "-o", out.getPath() + File.separator);
		assertEquals(paths(rgb), lines(new File(out, "UnoptPngList.txt")));

		rgb.delete();
		// A palette PNG is not reported, so this second run finds nothing, and the list from the
		// first run must be removed.
		png(new File(dir, "pal.png"), true, null, 1);
		String stdout = run("-s", dir.getPath(), "-o", out.getPath());
		assertTrue(stdout, stdout.contains("Not unopt png found in " + dir.getPath()));
		assertFalse(new File(out, "UnoptPngList.txt").exists());
	}

	@Test
	public void suffixlessFilesAreCheckedOnlyWithX() throws Exception
	{
		File dir = mTmp.newFolder("scan");
		File out = mTmp.newFolder("out");
		File noSuffix = png(new File(dir, "noext"), false, null, 1);

		run("-s", dir.getPath(), "-o", out.getPath());
		assertFalse(new File(out, "UnoptPngList.txt").exists());

		// The suffixless file holds a valid truecolor PNG, so it is reported once -x is given.
		run("-s", dir.getPath(), "-o", out.getPath(), "-x");
		assertEquals(paths(noSuffix), lines(new File(out, "UnoptPngList.txt")));
	}

	@Test
	public void scanListJoinsEachLineToBaseDir() throws Exception
	{
		File base = mTmp.newFolder("base");
		File out = mTmp.newFolder("out");
		File a = png(new File(base, "a/x.png"), false, null, 1);
		File b = png(new File(base, "b/y.png"), false, null, 1);
		png(new File(base, "c/z.png"), false, null, 1);
		File list = mTmp.newFile("list.txt");
		// Each line names a folder relative to the -b value, so base/c is never scanned.
		Files.write(list.toPath(), Arrays.asList("a", "b"));

		run("-s", list.getPath(), "-b", base.getPath() + File.separator, "-o", out.getPath());

		assertEquals(paths(a, b), lines(new File(out, "UnoptPngList.txt")));
	}

	@Test
	public void helpAndMissingValuesScanNothing() throws Exception
	{
		File dir = mTmp.newFolder("scan");
		File out = mTmp.newFolder("out");
		png(new File(dir, "rgb.png"), false, null, 1);

		String help = run("-h", "-s", dir.getPath(), "-o", out.getPath());
		assertTrue(help, help.startsWith("PngOptChecker by"));
		assertTrue(help, help.contains("usage: PngOptChecker"));
		assertTrue(run("-help").contains("usage: PngOptChecker"));

		String[][] cases = { { "-s", "png path not found after -s" }, { "-w", "sacn path not found after -w" },
				{ "-b", "base work dir not found after -b" } };
		for (String[] c : cases)
		{
			// The flag comes last with no value; the output must be that message alone, and no
			// list file may appear.
			String stdout = run("-s", dir.getPath(), "-o", out.getPath(), c[0]);
			assertEquals(c[1] + "\n", stdout);
		}
		assertEquals("output path not found after -o\n", run("-s", dir.getPath(), "-o"));
		assertFalse(new File(out, "UnoptPngList.txt").exists());
	}

	@Test
	public void noArgumentsScansTheJarFolder() throws Exception
	{
		File home = mTmp.newFolder("home");
		File jar = new File(home, "PngOptChecker.jar");
		// The jar is copied into a fresh folder, because with no arguments it scans the folder it
		// sits in and writes its lists there.
		Files.copy(mJar.toPath(), jar.toPath());
		File rgb = png(new File(home, "img/rgb.png"), false, null, 1);
		// A one-byte file cannot hold a PNG signature, so it must produce the invalid list.
		Files.write(new File(home, "img/bad.png").toPath(), new byte[] { 1 });

		String stdout = runJar(jar);

		assertTrue(stdout, stdout.startsWith("PngOptChecker by"));
		assertEquals(paths(rgb), lines(new File(home, "UnoptPngList.txt")));
		assertTrue(new File(home, "InvaildPng.txt").exists());
	}
}
