/*
 * Wraps a native archive reader, loaded from the "arcfile" library, behind a long handle in
 * arcRef, where 0 means no open archive. Construction runs init, which either reuses the one
 * handle parked by close() for the same name or closes it and opens the file, then picks the
 * charset for entry names. Entries from getEntry or the iterator carry a native position.
 * getInputStream seeks the shared handle there and its stream reads from wherever the handle
 * points, so lookups, iteration and other streams on that handle move the same position.
 */
package com.garretor.droidsounde.utils;

import com.garretor.droidsounde.file.ArcFileSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Locale;

public class ArcFile {
   private static final String TAG = ArcFile.class.getSimpleName();
   static { System.loadLibrary("arcfile"); }
   /**
    * Error codes stored in arcError by init: -1 when the file does not exist, -2 when the native
    * open returns a 0 handle; 0 means no error.
    */
   private static final int ARCHIVE_FILE_NOT_FOUND = -1;
   private static final int ARCHIVE_NOT_INITIALIZED = -2;
   private String arcName;
   private String arcEncoding;
   private int arcError = 0;
   private long arcRef;
   private long arcFlags;
   /**
    * Single-slot cache shared by all instances: close() parks a handle and name here, and the next
    * init either reuses the handle for an equal name or closes it.
    */
   private static long lastArcRef;
   private static String lastArcName;

   public long getArcRef() {
      return this.arcRef;
   }

   /**
    * A null name never matches the cached name, so init closes any parked handle, clears the slot
    * and then opens nothing; the new object is simply dropped.
    */
   public static void closeCached() {
      new ArcFile((String)null);
   }

   private void init(String fileName) {
      this.arcError = 0;
      this.arcName = fileName;
      if (this.lastArcName != null) {
         // A different or null name releases the parked handle first; an equal name takes the
         // parked handle and returns at once, leaving the slot filled, so later instances with
         // that name share the same handle and its position.
         if (fileName == null || !fileName.equals(this.lastArcName)) {
            this.arcRef = this.lastArcRef;
            closeFile(this.arcRef);
            this.arcRef = 0L;
            this.lastArcName = null;
         } else {
            // Reuse the cached archive handle
            this.arcRef = this.lastArcRef;
            return;
         }
      }

      if (this.arcName != null) {
         File x = new File(this.arcName);
         // A missing file leaves arcRef at 0, so getInputStream returns null.
         if (!x.exists()) {
            this.arcError = -1;
            this.arcRef = 0L;
         } else {
            this.arcRef = openFile(this.arcName);
            if (this.arcRef != 0L) {
               this.arcFlags = getFlags(this.arcRef);
               // Non-zip archives always decode names as UTF-8; only names ending in ".zip", in
               // any case, can switch to cp850.
               this.arcEncoding = "UTF-8";
               if (this.arcName.toLowerCase(Locale.US).endsWith(".zip")) {
                  // Zip entries without the UTF-8 flag use the legacy code page
                  if ((this.arcFlags & 2048L) != 2048L) {
                     this.arcEncoding = "cp850";
                  }
               }
            }

            // openFile signals failure with a 0 handle.
            if (this.arcRef == 0L) {
               this.arcError = -2;
            }

         }
      }
   }

   public ArcFile(String fileName) {
      this.init(fileName);
   }

   public ArcFile(File arcfile) {
      this.init(arcfile.getPath());
   }

   public String getArcName() {
      return this.arcName;
   }

   public String getArcEncoding() {
      return this.arcEncoding;
   }

   public long currentPosition() {
      return currentPosition(this.arcRef);
   }

   /**
    * Decodes the native byte list with the charset chosen by init; returns null if the JVM does
    * not support that charset.
    */
   public String getArcFileList() {
      byte[] b = getFileList(this.arcRef);

      try {
         return new String(b, this.arcEncoding);
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Returns an ArcEntry whose index field holds the native position found, with the size read
    * from the handle's current entry right after the lookup. A position of 0 or below, including
    * the -1 start value, means not found and gives null.
    */
   public ArcEntry getEntry(String filename, long findex) {
      long position = -1L;
      // Only a positive index selects index lookup, e.g. findex 3 calls getPositionByIndex(ref,
      // 3); -1, 0 and negatives fall back to the name, encoded in the archive charset.
      if (findex != -1L && findex > 0L) {
         position = getPositionByIndex(this.arcRef, findex);
      } else {
         try {
            byte[] b = filename.getBytes(this.arcEncoding);
            position = findEntry(this.arcRef, b, b.length);
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }

      if (position > 0L) {
         ArcEntry entry = new ArcEntry(filename);
         entry.setIndex(position);
         entry.setSize(getcurrentSize(this.arcRef));
         return entry;
      } else {
         Log.d(TAG, "entry not found, returning null");
         return null;
      }
   }

   /**
    * Returns null when no archive is open; otherwise moves the shared handle to the entry's stored
    * position, skipping the seek when it is already there, and returns a stream capped at the
    * entry size.
    */
   public InputStream getInputStream(ArcEntry entry) {
      long position = entry.getIndex();
      long size = entry.getSize();
      if (this.arcRef == 0L) {
         return null;
      } else {
         if (currentPosition(this.arcRef) != position) {
            setPosition(this.arcRef, position);
         }

         return new ArcInputStream(this.arcRef, size);
      }
   }

   public void closeArchive() {
      if (this.arcRef != 0L) {
         closeFile(this.arcRef);
      }

      this.arcRef = 0L;
   }

   /**
    * Does not free the handle: it parks it, with its name, in the static slot for the next init to
    * reuse or close; closeArchive frees it instead.
    */
   public void close() {
      this.lastArcRef = this.arcRef;
      this.lastArcName = this.arcName;
   }

   public int getError() {
      return this.arcError;
   }

   /**
    * The constructor reads the total count, records the current position and rewinds; next() calls
    * nextPosition on every call after the first, so the first entry is tagged with the position
    * recorded before the rewind.
    */
   private static class ArcIterator implements Iterator<ArcEntry> {
      private String arcEncoding;
      private long currentArcRef;
      private long position;
      private int entry_counter;
      private int total_entries;
      private ArcEntry entry;

      private ArcIterator(long arcref, String encoding) {
         this.arcEncoding = encoding;
         this.currentArcRef = arcref;
         this.total_entries = ArcFile.getTotalCount(this.currentArcRef);
         this.position = ArcFile.currentPosition(this.currentArcRef);
         this.entry_counter = 0;
         this.entry = null;
         ArcFile.rewind(this.currentArcRef);
      }

      @Override
      public boolean hasNext() {
         return this.entry_counter < this.total_entries;
      }

      @Override
      public ArcEntry next() {
         if (this.entry_counter > 0) {
            this.position = ArcFile.nextPosition(this.currentArcRef);
         }

         this.entry = null;
         // getcurrentName fills a fixed 1024-byte buffer; the unused zero bytes decode to NUL
         // characters that trim() strips, e.g. a 7-byte name leaves 1017 NULs that vanish.
         byte[] b = new byte[1024];
         ArcFile.getcurrentName(this.currentArcRef, b);

         String filename;
         try {
            filename = new String(b, this.arcEncoding);
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
         }

         String trim = filename.trim();
         this.entry = new ArcEntry(trim);
         this.entry.setIndex(this.position);
         this.entry.setPosition(this.position);
         this.entry.setSize(ArcFile.getcurrentSize(this.currentArcRef));
         ++this.entry_counter;
         return this.entry;
      }

      @Override
      public void remove() {
      }
   }

   public Iterator<ArcEntry> getIterator() {
      return new ArcIterator(this.arcRef, this.arcEncoding);
   }

   public ArcFileSource getFileSource(ArcEntry entry) {
      return new ArcFileSource(this, entry);
   }

   public ArcFileSource getFileSource(String path, long index) {
      return new ArcFileSource(path, index);
   }

   public int getFileCount() {
      return getTotalCount(this.arcRef);
   }

   /**
    * Serves one entry's bytes from the shared handle; total is the entry size and read counts
    * bytes delivered, so available() is the remainder cast to int. The single-byte read() always
    * returns -1, so data comes only through the array form.
    */
   private static class ArcInputStream extends InputStream {
      private long currentArcRef;
      private long total;
      private long read;
      private long currentArcPosition;
      private int current_offset;

      private ArcInputStream(long _arcref, long _total) {
         this.total = _total;
         this.currentArcRef = _arcref;
         this.read = 0L;
         this.currentArcPosition = ArcFile.currentPosition(this.currentArcRef);
      }

      @Override
      public int available() {
         return (int)(this.total - this.read);
      }

      @Override
      public void reset() {
         this.read = 0L;
         ArcFile.currentPosition(this.currentArcRef);
      }

      @Override
      public int read() throws IOException {
         return -1;
      }

      @Override
      public int read(byte[] b, int offset, int _length) throws IOException {
         // Reads the smaller of the remaining and requested counts, e.g. total 10000, 9000 read,
         // 4096 requested gives toread 1000; nothing remaining returns -1. The leading rc bytes of
         // the little-endian direct buffer are copied into b at offset.
         int avail = this.available();
         if (avail == 0) {
            return -1;
         } else {
            ByteBuffer bb = ByteBuffer.allocateDirect(_length + 8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int toread = avail < _length ? avail : _length;
            int rc = ArcFile.readFile2(this.currentArcRef, bb, offset, toread);
            if (rc > 0) {
               this.read += rc;
            }

            bb.get(b, offset, rc);
            return rc;
         }
      }
   }

   /**
    * Every native entry point is static synchronized, so calls from any thread are serialized on
    * the ArcFile class lock.
    */
   private static synchronized native long openFile(String path);

   private static synchronized native void closeFile(long ref);

   private static synchronized native byte[] getFileList(long ref);

   private static synchronized native short getFlags(long ref);

   private static synchronized native double testArchive(long ref);

   private static synchronized native void rewind(long ref);

   private static synchronized native int getTotalCount(long ref);

   private static synchronized native long currentPosition(long ref);

   private static synchronized native void setPosition(long ref, long position);

   private static synchronized native long nextPosition(long ref);

   private static synchronized native long getPositionByIndex(long ref, long index);

   private static synchronized native String getcurrentName(long ref, byte[] name);

   private static synchronized native String getentryName(long ref, long index);

   private static synchronized native long getcurrentSize(long ref);

   private static synchronized native int checkMem(long ref);

   private static synchronized native int readFile(long ref, byte[] buffer, int offset, int length);

   private static synchronized native int readFile2(long ref, ByteBuffer buffer, int offset, int length);

   private static synchronized native long findEntry(long ref, byte[] name, int length);
}
