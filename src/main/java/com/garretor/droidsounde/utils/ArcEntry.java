/*
 * Holds one archive member for ArcFile: the path it was looked up or listed under, the native
 * position that ArcFile stores through setIndex (the iterator also copies it into setPosition),
 * and its size.
 */
package com.garretor.droidsounde.utils;

public class ArcEntry {
   private long position;
   private long index;
   private long filesize;
   private String filepath;
   private String filename;

   public ArcEntry(String n) {
      this.filepath = n;
   }

   public void setIndex(long x) {
      this.index = x;
   }

   public long getIndex() {
      return this.index;
   }

   public void setPosition(long x) {
      this.position = x;
   }

   public long getPosition() {
      return this.position;
   }

   public String getPath() {
      return this.filepath;
   }

   public long getSize() {
      return this.filesize;
   }

   public void setSize(long x) {
      this.filesize = x;
   }
}
