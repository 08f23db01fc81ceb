/*
 * Appends log lines to a file and rotates it to numbered backups once its tracked size passes
 * maxSize. The constructor opens the writer and seeds the byte count from the file's existing
 * length. Each write checks the count before writing, so a file can pass maxSize by one entry
 * before the next write rolls it over. Writes lock on the shared LoggerQueue instance, which
 * orders them with any other code holding that lock.
 */
package nn.pp.rc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

class LogFileWriter { 
  /**
   * Approximate bytes in the current file. It counts message bytes only, not line separators, and
   * is reset to 0 by rollOver.
   */
  protected long count;
  protected long maxSize          = 1048576; // (1mb default)
  protected int maxBackupIndex    = 10;
  protected String logFileName    = null;
  protected FileWriter fileWriter = null;

  public LogFileWriter(String logName, boolean append) throws IOException { 
    fileWriter = new FileWriter(logName, append);
    logFileName = logName;

    // Seeding from the existing file makes an appended log count toward rotation from its real
    // size.
    count = getExistingByteCount(logName);
  }

  protected void write(byte[] b) throws IOException {
    synchronized (LoggerQueue.getInstance()) {
      if (getCount() > maxSize)
  	rollOver();

      // The bytes are decoded with the platform default charset, and the count below uses the raw
      // byte length.
      fileWriter.write(new String(b));
      
      fileWriter.write(System.getProperty("line.separator"));
      // The flush after each entry puts the line in the file before the lock is released.
      fileWriter.flush();
      count += b.length;
    }
  }

  protected void write(String str) throws IOException {
    synchronized (LoggerQueue.getInstance()) {
      if (getCount() > maxSize)
	rollOver();

      fileWriter.write(str);
      fileWriter.write(System.getProperty("line.separator"));
      fileWriter.flush();
      // The size counts the string's bytes in the default charset; non-ASCII text can count more
      // than its character count.
      count += str.getBytes().length;
    }

  }

  public long getCount() {
    return count;
  }
  public void setCount(long count) {
    this.count = count;
  }

  protected long getExistingByteCount(String s) throws IOException { 
    FileInputStream is = null;
    long count     = 0;

    try { is = new FileInputStream(s);
      
      // For a file input stream, available() gives the bytes left to read, which at open is about
      // the file's length.
      count = is.available();
    } finally { 
      is.close();
    }

    return count;
  }

  /**
   * Perform boring file shuffle operation.  
   * i.e. mylog.log.10 -> delete
   * mylog.log.9  -> mylog.log.10 ... etc
   */
  protected void rollOver() { 
    try {
      int i;
      File outfile;
      File infile;
      
      // With maxBackupIndex 0 nothing is rotated and count is not reset, so the check fires again
      // on every later write.
      if (maxBackupIndex > 0) { 
        outfile = new File(logFileName + '.' + maxBackupIndex);

        if (outfile.exists())
          outfile.delete();

        // Renaming runs from the highest index down so no backup is overwritten. With the default
        // of 10, .10 has just been deleted, then .9 becomes .10 and so on until .1 becomes .2,
        // which frees .1 for the current file.
        for (i=(maxBackupIndex-1); i>=1; i--) { 
                    
          infile = new File(logFileName + "." + i);

          if (infile.exists()) { 
            outfile = new File(logFileName + '.' + (i+1));
            infile.renameTo(outfile);
          }
        }

        outfile = new File(logFileName + "." + 1);

        // The writer is closed before renaming so the live file can be moved. It is then reopened
        // without append, which starts an empty file under the original name.
        fileWriter.close();

        infile = new File(logFileName);
        infile.renameTo(outfile);

        fileWriter = new FileWriter(logFileName, false);

        count = 0;
      }
    } catch(IOException io) { io.printStackTrace(System.err); }  
  } // end of rollOver.
} // class LogFileWriter
