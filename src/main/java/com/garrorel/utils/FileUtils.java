/*
 * Static file helpers: text reading and writing for plain files, zip entries, assets and raw
 * resources, plus copying, deleting, age checks, name parsing and zip extraction. The read methods
 * that return a String read everything and close their reader, while the reader methods hand an
 * open BufferedReader to the caller, who must close it. unpackZipFiles relies on
 * getDestinationPrefix to keep extracted files under the destination folder.
 */
package com.garrorel.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class FileUtils {

    public static final void writeFile(String data, String filePath) throws IOException{
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try {
            // Overwrites any existing file; the writer uses the platform default charset, unlike
            // the UTF-8 readers below.
            fOut = new FileOutputStream(filePath);
            osw = new OutputStreamWriter(fOut);
            osw.write(data);
            osw.flush();
        } finally {
            if (osw != null) osw.close();
            if (fOut != null) fOut.close();
        }
    }

    /**
     * For an existing directory this calls mkdirs on it, which returns false; otherwise it creates
     * the parent folders of the path, so a/b/c.txt creates a/b. The result is true only when
     * folders were newly made, so false also covers folders that already existed. A path without a
     * parent makes new File(null) throw NullPointerException.
     */
    public static final boolean checkDir(String dir){
        File f = new File(dir);
        boolean result;
        if (f.isDirectory())
            result = f.mkdirs();
        else
        {
            String parent = f.getParent();
            File f1 = new File(parent);
            result = f1.mkdirs();
        }
        return result;
    }

    public static final boolean checkFile(String filePath){
        File f = new File(filePath);
        return f.exists();
    }

    /**
     *
     * @param filePath
     * @param maxTime в мсек.
     * @return true если файл существует и его время не старше maxTime
     */
    public static final boolean checkFileWithDate(String filePath, long maxTime){
        File f = new File(filePath);
        // With maxTime 60000, a file changed 30 s ago passes and one changed 60 s or more ago
        // fails; a missing file fails before its age is read.
        return f.exists() && (System.currentTimeMillis() - f.lastModified()) < maxTime;
    }


    /**
     * Recursively empties a directory, then deletes it; the result reflects only that final
     * delete, which fails if any child remained. A missing path returns false.
     */
    public static final boolean deleteFile(String filePath){
        File f = new File(filePath);
        boolean result;
        if (f.isDirectory())
        {
            String[] children = f.list();
            for (int i=0; i<children.length; i++)
            {
                File temp =new File(filePath,children[i]);
                if(temp.isDirectory())
                    deleteFile(temp.getAbsolutePath());
                else
                    temp.delete();
            }
            result = f.delete();
        }
        else result = f.exists() && f.delete();

        return result;
    }

    public static final String readFile(String filePath) throws IOException {
        // A missing file yields an empty string instead of an exception.
        if (!checkFile(filePath)) return "";
        BufferedReader br = null;
        StringBuilder data = new StringBuilder();
        String UTF8 = "utf8";
        int BUFFER_SIZE = 1024;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), UTF8), BUFFER_SIZE);
            String str;
            while ((str = br.readLine()) != null) {
                // Line endings are normalised: a, CR LF, b reads back as a, newline, b, newline.
                data.append(str).append('\n');
            }
            return data.toString();
        } finally {
            if (br != null) br.close();
        }
    }

    public static final void copyFile(String src, String dst) throws IOException {
        // The source opens before the try, so a missing source throws with nothing to close, and a
        // failure opening dst still closes the source. dst is overwritten.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }

	public static final String readZipTextFile(ZipFile zis, String entryName) throws IOException {
        // The ZipFile stays open and belongs to the caller; only the entry's reader is closed
        // here.
        ZipEntry ze = zis.getEntry(entryName);
        InputStream is = zis.getInputStream(ze);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                total.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return total.toString();
	}
	
	public static final BufferedReader readerZipTextFile(ZipFile zis, String entryName) throws IOException {
        ZipEntry ze = zis.getEntry(entryName);
        InputStream is = zis.getInputStream(ze);
        return new BufferedReader(new InputStreamReader(is, "UTF-8"));
	}
	
	public static final String readAssetTextFile(Context context, String filename) throws UnsupportedEncodingException, IOException{
        // Reads an asset as UTF-8; CustomAds loads its JSON config through this.
        InputStreamReader is = new InputStreamReader(context.getAssets().open(filename),"UTF-8");
        BufferedReader reader = new BufferedReader(is);
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
              builder.append(line).append("\n");
            }
        } finally {
            reader.close();
        }
        return builder.toString();
	}
	
	public static final BufferedReader readerAssetTextFile(Context context, String filename) throws IOException{
        InputStreamReader is = new InputStreamReader(context.getAssets().open(filename),"UTF-8");
        return new BufferedReader(is);
	}
	
	public static String readRawTextFile(Context ctx, int resId)
	{
		// Uses the platform default charset, and returns null rather than partial text if a read
		// fails.
		InputStream inputStream = ctx.getResources().openRawResource(resId);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while (( line = buffreader.readLine()) != null) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return text.toString();
	}

	public static String getFileExt(String path) 
	{
		// Splits the whole path on dots and returns the last piece: a.tar.gz gives gz, readme
		// gives readme, and dir.v2/file gives v2/file.
		String filenameArray[] = path.split("\\.");
		return filenameArray[filenameArray.length-1];
	}
	
	public static String getFileName(String path) 
	{
		// достаем имя файла без расширения
		File f = new File(path);
		String name = f.getName();
		// Cuts at the last dot: photo.final.jpg gives photo.final, and .hidden gives an empty
		// string.
		int dot = name.lastIndexOf(".");
		if (dot < 0) return name;
		return name.substring(0, dot);
	}
	
    /**
     * Returns false when the archive can't be read or an entry can't be written; files already
     * extracted stay in place.
     */
    public static boolean unpackZipFiles(String archiveFile, String destination) {
        ZipInputStream zipinputstream = null;
        FileOutputStream fileoutputstream = null;
        try {
            int BUFFER = 1024;
            int n;
            byte buffer[] = new byte[BUFFER];
            
            ZipEntry zipentry;
            zipinputstream = new ZipInputStream(new FileInputStream(archiveFile));

            String basePrefix = getDestinationPrefix(destination);

            zipentry = zipinputstream.getNextEntry();
            while (zipentry != null) {
                // The destination is prefixed directly, so it must end with a separator to act as
                // the folder: out/ plus a/b.txt gives out/a/b.txt, while out plus a.txt gives
                // outa.txt in out's parent.
                String entryName = destination + zipentry.getName();	
                // Both separator styles are mapped to the local one, so archives written with
                // backslashes still extract into folders.
                entryName = entryName.replace('/', File.separatorChar); 
                entryName = entryName.replace('\\', File.separatorChar); 
                File newFile = new File(entryName);

                // Entries whose canonical path leaves the base folder are skipped silently; for
                // example, ../y.txt under /data/x/ resolves to /data/y.txt. An entry that resolves
                // to the base folder itself is allowed.
                String canonicalEntry = newFile.getCanonicalPath();
                if (!canonicalEntry.startsWith(basePrefix)
                        && !(canonicalEntry + File.separator).equals(basePrefix)) {
                    zipinputstream.closeEntry();
                    zipentry = zipinputstream.getNextEntry();
                    continue;
                }

                if (zipentry.isDirectory()) {
                    // A directory that neither exists nor can be created fails the extraction.
                    if (!newFile.isDirectory() && !newFile.mkdirs()) throw new IOException("can't create " + newFile);
                    zipentry = zipinputstream.getNextEntry();
                    continue; 
                }
                
                // Archives need not list a file's folders as entries of their own.
                newFile.getParentFile().mkdirs();
                fileoutputstream = new FileOutputStream(entryName);             
                // Reads until the entry's end, where read returns -1.
                while ((n = zipinputstream.read(buffer, 0, BUFFER)) > -1) {
                    fileoutputstream.write(buffer, 0, n);
                }
                fileoutputstream.close(); 
                zipinputstream.closeEntry();
                zipentry = zipinputstream.getNextEntry();
            }
            zipinputstream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // An error part way still closes the archive and the file being written.
            try {
                if (fileoutputstream != null) fileoutputstream.close();
                if (zipinputstream != null) zipinputstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the base folder for the containment check: the destination itself when it is empty or
     * ends with a separator, otherwise its parent, matching how entry names are prefixed. So
     * /sd/out/ gives /sd/out/ and /sd/out gives /sd/. Falls back to the working directory when
     * there is no parent.
     */
    private static String getDestinationPrefix(String destination) throws IOException {
        String base = destination.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        File baseDir = (base.length() == 0 || base.endsWith(File.separator))
                ? new File(base).getAbsoluteFile()
                : new File(base).getAbsoluteFile().getParentFile();
        if (baseDir == null) baseDir = new File("").getAbsoluteFile();
        String canonicalBase = baseDir.getCanonicalPath();
        // The trailing separator keeps /sd/out/ from matching a sibling such as /sd/outside.
        return canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
    }
}
