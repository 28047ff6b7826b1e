/*
 * Reads and writes files below one base folder: most methods take a path relative to folderBase,
 * join it with "/" through getFolderPath and then act on java.io.File or streams. Write helpers
 * create missing parent folders and overwrite targets; read helpers return whole contents as bytes
 * or text, a single line, or a randomly picked line or line number. Most failures are printed and
 * turned into an empty or default result instead of an exception; copyFile instead rethrows.
 * cleanupStorage walks the whole base folder recursively and deletes the files in it.
 */
package com.aldemex.communications.file;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

public class FileUtils {

    /**
     * Root for every relative path; methods join it with "/" and do not normalise slashes.
     */
    protected String folderBase;

    public FileUtils(String vFolderBase) {
        this.setFolderBase(vFolderBase);
    }

    public void setFolderBase(String vFolderBase) {
        folderBase = vFolderBase;
    }

    public String getFolderBase() {
        return folderBase;
    }

    /**
     * Example: base "/data/files" and "cfg/a.txt" give "/data/files/cfg/a.txt".
     */
    public String getFolderPath(String folder) {
        return folderBase + "/" + folder;
    }
    
    /**
     * Example: base "/b", folder "cfg", file "a.txt" give "/b/cfg/a.txt".
     */
    public String getCompletePath(String file, String folder) {
        return folderBase + "/" + folder + "/" + file;
    }
    
    /**
     * Takes the path as given, not relative to folderBase, and mkdir creates only the last level.
     */
    public void createFolder(String path) {
        File f = new File(path);
        try {
            f.mkdir();
        } catch (Exception ex) {}
    }
    
    public void createFile(String path, byte[] buffer) {
        // Writes the whole array; a null buffer throws here, outside the caught block of the
        // overload it calls.
        createFile(path, buffer, 0, buffer.length);
    }
    
    /**
     * Creates only the parent folders of the resolved path; for "a/b" it creates base/a, not
     * base/a/b.
     */
    public void createPath(String path) {
        String folderPath = getFolderPath(path);
        File f = new File(folderPath);
        if (!f.exists()) {
            System.out.println("Creando ficheros:" + folderPath);
            File parentDir = f.getParentFile();
            parentDir.mkdirs();
        }
    }
    
    /**
     * offset and length are cast to int and passed to write, which throws when they fall outside
     * the array; that exception is printed and no file content is written.
     */
    public void createFile(String path, byte[] buffer, long offset, long length) {
        try {
            String folderPath = getFolderPath(path);
            File f = new File(folderPath);
            // Parent folders are created only when the target is missing, so an existing file is
            // simply overwritten.
            if (!f.exists()) {
                File parentDir = f.getParentFile();
                parentDir.mkdirs();
            }
            // Opening with append false truncates any existing file before writing.
            FileOutputStream fos = new FileOutputStream(folderPath, false);
            fos.write(buffer, (int) offset, (int) length);
            fos.close();
        } 
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void createFile(String file, String folder, byte[] buffer) {
        // createFile resolves the path against folderBase itself, so it gets the relative one.
        String path = folder + "/" + file;
        createFile(path, buffer);
    }

    public boolean existsFile(String file) {
        boolean result = true;
        String path = getFolderPath(file);
        File f = new File(path);
        // Also true for a folder, which is why existsFolder can delegate here.
        result = f.exists();
        return result;
    }

    public boolean existsFolder(String file) {
        return existsFile(file);
    }

    public boolean renameFile(String fileOrigin, String fileDestination) {
        String pathOrig = this.getFolderPath(fileOrigin);
        String pathDest = this.getFolderPath(fileDestination);
        File origin = new File(pathOrig);
        File destination = new File(pathDest);
        // The method returns what renameTo returns, and false when the call throws.
        boolean success = false;
    
        try {
            success = origin.renameTo(destination);
        } catch (Exception ex) {}
        return  success;
    }
    
    public boolean deleteFile(String folder) {
        String pathOrig = this.getFolderPath(folder);
        File f = new File(pathOrig);
        boolean success = false;
        try {
            f.delete();
            success = true;
        } catch (Exception ex) {
        }
        return  success;
    }    
    
    public byte[] getDataFileContents(String folder) {
        String pathOrig = this.getFolderPath(folder);
        try {
            FileInputStream fis = new FileInputStream(pathOrig);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Bytes are copied in chunks of up to 8024 until read reports end of stream.
            byte[] buffer = new byte[8024];
            int length = 0;
            while ((length = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            bos.close();
            fis.close();
            return  bos.toByteArray();
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        // A missing or unreadable file yields an empty array, not null.
        return new byte[0];
    }
    
    public String getStringFileContentsUTF8(String folder) {
        String pathOrig = this.getFolderPath(folder);
        try (BufferedReader in = new BufferedReader(new FileReader(pathOrig))) {
            StringBuffer buffer = new StringBuffer();
            String s;
            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            while (( s = in.readLine()) != null) {
                // Each line is encoded with the platform default charset and then decoded as
                // UTF-8.
                String UTF8Str = new String(s.getBytes(), "UTF-8");
                buffer.append(UTF8Str);                
            }
            return buffer.toString();
        } catch (IOException e) { 
            e.printStackTrace(); 
        }
        // Returned when the file cannot be opened or read.
        return "";
    }
    
    public String getStringFileContents(String folder) {
        String pathOrig = this.getFolderPath(folder);
        try (BufferedReader reader = new BufferedReader(new FileReader(pathOrig))) {
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[8024];
            int length = 0;
            // Reads raw characters, so unlike the UTF8 variant the line breaks are kept.
            while ((length = reader.read(buffer)) > 0) {
                stringBuilder.append(buffer, 0, length);
            }
            return stringBuilder.toString();
        } catch (IOException e) { 
            e.printStackTrace(); 
        }
        return "";
    }    
    
    public Vector <String> getFilesInFolder(String folder) {
        String pathOrig = this.getFolderPath(folder);
        Vector <String> result = new Vector<String>();
        File folderName = new File(pathOrig);
        // listFiles gives entries of the resolved folder; only names are collected below.
        File[] listOfFiles = folderName.listFiles();
        for (int i = 0; i < listOfFiles.length; i++) {
            // Subfolders and hidden entries are skipped.
            if (listOfFiles[i].isFile() && ! listOfFiles[i].isHidden()) {
                result.add(listOfFiles[i].getName());
            }
        }    
        return result;
    }
    
    public long getFileSize(String file) {
        String pathOrig = this.getFolderPath(file);
        File f = new File(pathOrig);
        // File.length gives 0 for a path that does not exist.
        return f.length();
    }
    
    public void cleanupStorage() {
        cleanupFile(new File(folderBase));
    }
    
    // Deletes every file below dir; directories themselves are kept
    protected boolean cleanupFile(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = cleanupFile(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        } else {
            dir.delete();    
        }
    
        return true;
    } 
    
    public void copyFile(InputStream in, String resourceName) throws IOException {
        // Parent folders are created and the target is overwritten. The caller's stream is closed
        // here. A target that cannot be written is reported to the caller as an IOException.
        File target = new File(getFolderPath(resourceName));
        // Parent folders are created before the output stream is opened.
        File fdir = target.getParentFile();
        if (!fdir.exists()) {
            fdir.mkdirs();
        }
        OutputStream out;
        try {
            out = new FileOutputStream(target, false);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
            throw ex;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw e;
        };
    }
    
    // Localiza la primera entrada más favorable escribiendo una puntuación iterativa
    public String getRandomLineInFile(String file) {
        // Stays null when the file is missing, empty or cannot be read.
        String name = null;
        int maxScore = -1;
        
        // A new unseeded Random on each call, so repeated calls can pick different lines.
        Random random = new Random();
        
        String fName = getFolderPath(file);
        if (new File(fName).exists()) {
            String strLine = null;
            try {
                FileInputStream fstream = new FileInputStream(fName);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF8"));
                int line = 0;
                while ((strLine = br.readLine()) != null)   {
                    String item = strLine;
                    // Only the first line can carry a byte order mark, so only it is checked.
                    if (line == 0 && item.startsWith("\uFEFF")) {
                        item = item.substring(1);   // Removes BOM
                    }
                    int score = random.nextInt(500);
                    // Strictly greater means ties keep the earlier line; e.g. scores 120, 499, 499
                    // select the second line.
                    if (score > maxScore) {
                        // Only the chosen line is trimmed; lines that lose keep their whitespace
                        // untouched.
                        item = item.trim();
                        maxScore = score;
                        name = item;
                    }
                    line++;
                }
                in.close();
            } catch (Exception e) {
              System.err.println("Error: " + e.getMessage());
            }
        }
        return name;
    }
    
    // Localiza la primera entrada más favorable escribiendo una puntuación iterativa
    public int getRandomLineNumberInFile(String file) {
        int line = 0;
        // Remains 0 for a missing or empty file, the same value as a pick of the first line.
        int selectedLine = 0;

        double maxScore = -1;
        
        Random random = new Random();
        
        String fName = getFolderPath(file);
        if (new File(fName).exists()) {
            String strLine = null;
            try {
                FileInputStream fstream = new FileInputStream(fName);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF8"));
                while ((strLine = br.readLine()) != null)   {
                    String item = strLine;
                    if (line == 0 && item.startsWith("\uFEFF")) {
                        item = item.substring(1);   // Removes BOM
                    }
                    // nextDouble is in [0, 1), so the first line always beats the initial -1 and
                    // is chosen until a later line scores higher.
                    double score = random.nextDouble();
                    if (score > maxScore) {
                        maxScore = score;
                        // Zero-based, matching the numbering getLineContents expects.
                        selectedLine = line;
                    }
                    line++;
                }
                in.close();
            } catch (Exception e) {
              System.err.println("Error: " + e.getMessage());
            }
        }
        return selectedLine;
    }    
    
    public String getLineContents(String file, int lineNumber) {
        String result = "";
        int line = 0;
        
        String fName = getFolderPath(file);
        if (new File(fName).exists()) {
            String strLine = null;
            try {
                FileInputStream fstream = new FileInputStream(fName);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF8"));
                while ((strLine = br.readLine()) != null)   {
                    String item = strLine;
                    // Example: lineNumber 2 returns the third line and stops reading there.
                    if (line == lineNumber) {
                        result = item;
                        break;
                    }
                    line++;
                }
                in.close();
            } catch (Exception e) {
              System.err.println("Error: " + e.getMessage());
            }
        }
        return result;
    }
    
    // Not implemented; always returns an empty fingerprint
    public String calculateFileFingerprint(String filename, String filePath) {
        return "";        
    }
    
}
