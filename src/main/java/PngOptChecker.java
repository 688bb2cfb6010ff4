/*
 * Scans PNG files under a directory, or under each directory listed in a text file, and reports
 * those whose chunk layout marks them as unoptimized, plus those the pngj reader fails to parse.
 * main parses arguments into static fields, loads an optional whitelist, walks the tree
 * recursively, then writes two result files and prints a summary. The static result lists fill up
 * during the walk and are read only afterwards, so the scan must finish before anything is saved.
 * A file is listed as unoptimized when it has no PLTE chunk, has more than one IDAT chunk, or has
 * any chunk other than IHDR, IEND, tRNS, PLTE or IDAT.
 */
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.ChunksList;
import ar.com.hjg.pngj.chunks.PngChunk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

public class PngOptChecker
{
	/**
	 * Defaults to the program's own directory; -s replaces it with a directory or a file listing
	 * directories.
	 */
	static private String mScanPath = PngOptChecker.getRootPath();
	/**
	 * Stays null unless -w is given, in which case no whitelist is loaded.
	 */
	static private String mWhiteListPath;
	static private String mOutputPath = PngOptChecker.getRootPath();
	static private final String UNOPT_FILE_NAME = "UnoptPngList.txt";
	static private final String INVALID_FILE_NAME = "InvaildPng.txt";
	static private Vector<String> mWhiteList;
	/**
	 * Holds each whitelist entry with its separators swapped, so an entry matches whether it was
	 * written with \ or /.
	 */
	static private Vector<String> mWhiteListSlashCompatible = new Vector<String>();
	static private Vector<String> mUnoptPngList = new Vector<String>();
	static private Vector<String> mInvaildPngList = new Vector<String>();
	/**
	 * Makes the "Unoptimized png:" header print once, before the first hit.
	 */
	static private boolean mIsFirstUnoptPngFound = false;
	static private boolean mCheckNotSuffix = false;
	static private boolean mShowInvaildPngList = true;
	/**
	 * Prefix from -b, joined to each listed path with no separator added: "/base/" + "res" gives
	 * "/base/res", but "/base" + "res" gives "/baseres".
	 */
	static private String mWorkDir;

	public static void main(String[] args)
	{
		// extractArgs returns false for -h or a value-taking option with no value; with no
		// arguments it prints help and still scans with the defaults.
		if (!extractArgs(args))
		{
			return;
		}
		
		generateWhiteList(mWhiteListPath);
		scanPngUnoptForArg(mScanPath);
		// Both files are written before any summary is printed, so the summary can report whether
		// saving worked.
		boolean unoptSaved = saveOuput(UNOPT_FILE_NAME, mUnoptPngList);
		boolean invalidSaved = saveOuput(INVALID_FILE_NAME, mInvaildPngList);
		showPngInvalid();
		
		if (mUnoptPngList.size() > 0)
		{
			System.out.println("\n" + mUnoptPngList.size() + " unopt png found, " + (unoptSaved ? "saved" : "not saved") + " at " + mOutputPath + UNOPT_FILE_NAME);
		}
		else
		{
			System.out.println("\nNot unopt png found in " + mScanPath);
		}
		
		if (mInvaildPngList.size() > 0)
		{
			System.out.println(mInvaildPngList.size() + " invalid png found, details are " + (invalidSaved ? "saved" : "not saved") + " at " + mOutputPath + INVALID_FILE_NAME);
		}
	}
	
	// 打印程序功能说明
	private static void printHelp()
	{
		System.out.println("PngOptChecker by dev@mail.example.");
		System.out.println("This program scan pngs of the specified directory recursively, and output the unoptimized and invalid pngs.");
		System.out.println("usage: PngOptChecker [-s] [-w] [-o] [-x] [-i] [-h] [-b]");
		System.out.println("\t-s   Optional, directory of png to scan.");
		System.out.println("\t     When absent, the directory of this program will be scanned.");
		System.out.println("\t-w   Optional, file of png absolute path, which will be skipped when sacn.");
		System.out.println("\t     Absolute path is required to be saved one file per line.");
		System.out.println("\t-o   Optional, path of file to save the scan result.");
		System.out.println("\t     When absent, result will be saved at the same path of this program.");
		System.out.println("\t     There are two file output:");
		System.out.println("\t     " + UNOPT_FILE_NAME + ": record absolute path of pngs which are unoptimized, one png per line.");
		System.out.println("\t     " + INVALID_FILE_NAME + "  : record absolute path and err of pngs which are invalid, one png per line.");
		System.out.println("\t-x   Optional, if specified, files without suffix will be checked.");
		System.out.println("\t-i   Optional, don't show invaild png list on the console.");
		System.out.println("\t-h   Optional, show usage.");
		System.out.println("\t-b   Optional, base work dir, required when pass a file contains relative path to scan, then the base work dir will be concatenated.");
	}

	/**
	 * 解析参数列表，用于获取程序参数
	 * @param args 进程完整参数列表
	 */
	private static boolean extractArgs(String[] args)
	{
		assert args != null;
		
		if (args.length == 0)
		{
			printHelp();
			System.out.println();
			return true;
		}

		// -h is recognised only as the first argument; later it is ignored, like any unknown
		// token.
		if (args[0].equals("-h") || args[0].equals("-help"))
		{
			printHelp();
			return false;
		}

		// Each value-taking option moves i past its value, so that value is never read as an
		// option.
		for (int i = 0; i <= args.length - 1; i++)
		{
			if (args[i].equals("-s"))
			{
				i++;
				if (i >= args.length)
				{
					System.out.println("png path not found after -s");
					return false;
				}
				
				mScanPath = args[i];
			}
			else if (args[i].equals("-w"))
			{
				i++;
				if (i >= args.length)
				{
					System.out.println("sacn path not found after -w");
					return false;
				}
				
				mWhiteListPath = args[i];
			}
			else if (args[i].equals("-o"))
			{
				i++;
				if (i >= args.length)
				{
					System.out.println("output path not found after -o");
					return false;
				}
				mOutputPath = args[i];
			}
			else if (args[i].equals("-x"))
			{
				mCheckNotSuffix = true;
			}
			else if (args[i].equals("-i"))
			{
				mShowInvaildPngList = false;
			}
			else if (args[i].equals("-b"))
			{
				i++;
				if (i >= args.length)
				{
					System.out.println("base work dir not found after -b");
					return false;
				}
				mWorkDir = args[i];
			}
		}
		
		return true;
	}
	
	private static void generateWhiteList(String whiteListPath)
	{
		// Null when no path was given, which makes isInWhiteList return false for every file.
		mWhiteList = readLinesFromFile(whiteListPath);

		if (mWhiteList == null)
		{
			return;
		}

		// 兼容白名单中的\和/两种格式
		for (String white : mWhiteList)
		{
			// "C:\a\b.png" also gets "C:/a/b.png"; an entry without backslashes gets its forward
			// slashes turned into backslashes.
			if (white.contains("\\"))
			{
				mWhiteListSlashCompatible.add(white.replace("\\", "/"));
			}
			else
			{
				mWhiteListSlashCompatible.add(white.replace("/", "\\"));
			}
		}
	}
	
	// 从文件中读取每一行内容，保存到列表中，每一个元素是一行
	private static Vector<String> readLinesFromFile(String filePath)
	{
		if (filePath == null || filePath.length() == 0)
		{
			return null;
		}
		
		Vector<String> lines = new Vector<String>();

		BufferedReader br = null;
		FileInputStream fis = null;
		String line = null;

		try
		{
			File file = new File(filePath);
			fis = new FileInputStream(file);
			br = new BufferedReader(new InputStreamReader(fis));
			while ((line = br.readLine()) != null)
			{
				lines.add(line);
			}
		}
		catch (Exception e)
		{
			// On a read failure the lines read so far are returned, possibly none, rather than
			// null.
			e.printStackTrace();
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return lines;
	}
	
	// 参数为目录时直接扫描，否则作为路径列表文件读取后逐个扫描
	private static void scanPngUnoptForArg(String arg)
	{
		File file = new File(arg);
		
		// Anything that is not a directory, even a missing path, is read as a list of directories;
		// a missing file leaves an empty list and nothing is scanned.
		if (file.isDirectory())
		{
			scanPngUnopt(arg);
		}
		else
		{
			Vector<String> pathList = readLinesFromFile(arg);
			if (pathList != null)
			{
				scanPngUnopt(pathList);
			}
		}
	}
	
	// 检测Vector列表中的png文件
	private static void scanPngUnopt(Vector<String> scanPathList)
	{
		// Defaults the prefix to empty so that concatenation leaves listed paths unchanged.
		if (mWorkDir == null)
		{
			mWorkDir = "";
		}

		for (String path : scanPathList)
		{
			// Each line is used untrimmed and must name a directory; a line naming a file makes
			// listFiles return null and prints a message.
			scanPngUnopt(mWorkDir + path);
		}
	}
	
	private static void scanPngUnopt(String scanPath)
	{
		File dir = new File(scanPath);
		// listFiles returns null when the path is not a readable directory.
		File[] files = dir.listFiles();

		if (files == null)
		{
			System.out.println("Not file found in " + scanPath );
			return;
		}

		for (File file : files)
		{
			if (file.isDirectory())
			{
				scanPngUnopt(file.getAbsolutePath());
			}
			else
			{
				String fileName = file.getName();
				// Nine-patch images also end in ".png", so they must be excluded before the suffix
				// test.
				if (fileName.endsWith(".9.png"))
				{
					continue;
				}
				
				// Only the exact suffixes ".png" and ".PNG" pass, so "a.Png" is skipped; with -x,
				// names containing no dot at all are checked as well.
				if (!fileName.endsWith(".png") && !fileName.endsWith(".PNG"))
				{
					if (mCheckNotSuffix && (-1 == fileName.lastIndexOf(".")))
					{
						// fileName无后缀文件，检测
					}
					else
					{
						continue;
					}
				}
				
				checkPngUnopt(file);
			}
		}
	}
	
	private static void checkPngUnopt(File pngFile)
	{
		final String filePath = pngFile.getAbsolutePath();
		
		// The whitelist is matched against the absolute path as an exact string.
		if (isInWhiteList(filePath))	
		{
			return;
		}
		
		PngReader pngr = null;
		
		try
		{
			pngr = new PngReader(pngFile);
			// Including non-buffered chunks puts the IDAT chunks into the chunk list so they can
			// be counted, and reading while skipping rows walks the whole file without decoding
			// pixels.
			pngr.getChunkseq().setIncludeNonBufferedChunks(true);
			pngr.readSkippingAllRows();		
		}
		catch (Exception e)
		{
			if (pngr != null)
			{
				pngr.close();
			}
			// Parse failures are recorded only for lowercase ".png" paths; a failing ".PNG" or
			// suffixless file is dropped silently.
			if (filePath.endsWith(".png"))
			{
				String content = filePath;
				// A recorded entry is "path : message", or just the path when the exception has no
				// message.
				if (e.getMessage() != null)
				{
					content += " : " + e.getMessage();
				}
				mInvaildPngList.add(content);
			}
			return;
		}
		
		ChunksList chunkList = pngr.getChunksList();	
		if (chunkList == null)
		{
			pngr.close();
			return;
		}
		
		boolean findPLTE = false;
		int IDATCnt = 0;
		boolean unNecessaryChunk = false;
		
		List<PngChunk> chunks = chunkList.getChunks();
		// The loop stops at the first disqualifying chunk: IHDR, PLTE, IDAT, IDAT, IEND breaks at
		// the second IDAT, and IHDR, PLTE, tEXt breaks at tEXt.
		for(PngChunk c : chunks)
		{
			// IHDR, IEND, tRNS块不需要检测
			if (c.id.equals("IHDR") || c.id.equals("IEND") || c.id.equals("tRNS"))
			{
				continue;
			}
			
			if (c.id.equals("PLTE"))
			{
				findPLTE = true;
				continue;
			}
			
			// A file with npTc is skipped only if that chunk is reached before the loop breaks.
			if (c.id.equals("npTc"))
			{
				pngr.close();
				return;	// 含npTc块的图片不做检测
			}
				
			if (!c.id.equals("IDAT"))
			{
				unNecessaryChunk = true;
				break;
			}
			else
			{
				IDATCnt++;
				if (IDATCnt > 1)
				{
					break;
				}
			}
		}
		
		// A truecolor file such as IHDR, IDAT, IEND has no PLTE and is therefore listed.
		if (!findPLTE || unNecessaryChunk || IDATCnt > 1)
		{
			mUnoptPngList.add(filePath);
			
			if (!mIsFirstUnoptPngFound)
			{
				mIsFirstUnoptPngFound = true;
				System.out.println("\nUnoptimized png:");
			}
			
			System.out.println(filePath);
		}
		
		pngr.close();
	}
	
	// 保存输出文件
	private static boolean saveOuput(String fileName, Vector<String> result)
	{
		// getOutputPath ensures the directory ends with a separator before the name is appended.
		String outputFile = PngOptChecker.getOutputPath() + fileName;
		
		// With no results, any result file from a previous run is deleted and the save counts as
		// successful.
		if (result.size() == 0)
		{
			File file = new File(outputFile);
			file.delete();
			return true;
		}
		else
		{
			return saveToFileLineByLine(outputFile, result);		
		}
	}
	
	// 打印无效的pngList
	private static void showPngInvalid()
	{
		if (mInvaildPngList.size() == 0)
		{
			return;
		}
		
		// -i only hides the console listing; the file is still written.
		if (mShowInvaildPngList)
		{
			System.out.println("\nInvalid png:");
			for (String filePath : mInvaildPngList)
			{
				System.out.println(filePath);
			}
		}
	}
	
	// 获取根目录
	private static String getRootPath()
	{
		// When run as the jar, the class path is the jar, so "/tools/PngOptChecker.jar" becomes
		// "/tools/".
		String path = System.getProperty("java.class.path");
		File file = new File(path);
		path = file.getAbsolutePath().replace("PngOptChecker.jar", "");
		
		return path;
	}
	
	// 获取输出路径
	private static String getOutputPath()
	{
		// An empty output path falls back to the program directory.
		if (PngOptChecker.mOutputPath == null || PngOptChecker.mOutputPath.length() == 0)
		{
			PngOptChecker.mOutputPath = getRootPath();
		}
		
		if (!PngOptChecker.mOutputPath.endsWith(File.separator))
		{
			PngOptChecker.mOutputPath = PngOptChecker.mOutputPath + File.separator;
		}
		
		return PngOptChecker.mOutputPath;
	}
	
	// 查看文件路径是否在白名单中
	private static boolean isInWhiteList(String filePath)
	{
		if (mWhiteList == null || mWhiteList.size() == 0)
		{
			return false;
		}
		
		// Vector.contains uses equals, so matching is case-sensitive and whole-string.
		if (mWhiteList.contains(filePath) || mWhiteListSlashCompatible.contains(filePath))
		{
			return true;
		}
		
		return false;
	}
	
	// 保存字符数组列表数据的到文件，每个元素单独写为一行
	private static boolean saveToFileLineByLine(String filePath, Vector<String> vec)
	{			
		FileWriter fw = null;
		
		try
		{
			// FileWriter overwrites any existing file and uses the platform default charset.
			fw = new FileWriter(filePath);
			
			String newLine = System.getProperty("line.separator");
			for (String pngPath : vec)
			{
				fw.write(pngPath + newLine);
			}
		}
		catch (IOException e)
		{
            e.printStackTrace();   
			return false;
        } 
		finally
		{
			if (fw != null)
			{
				try
				{
					fw.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
}
