package com.garretor.droidsounde.playlistview;

import java.io.File;

/**
 * Holds one playlist entry: where the file lives (path plus name) and its listing metadata. The
 * two constructors differ in trailing-slash handling and in how type is set. getPath joins the
 * parts for display or loading, and identity rests only on path and name.
 */
public class FileInfo {
    public String path;
    public String name;
    public long date;
    public int type;
    public long arcposition;
    public long filesize;
    public int subtune;
    public String title;
    public String composer;
    public int dbid;
    public int rating;
    public int modland_dbid;
    public int datasource;

    public FileInfo(String path, String name, int type, long arcposition, int subtune, String title, String composer, int dbid, int rating, int modland_dbid, int datasource, long filesize, long date) {
        this.path = path;
        // Drops one trailing slash but keeps a lone "/" intact, so "/music/" becomes "/music"
        // while the root stays "/".
        if(path.endsWith("/") && this.path.length() > 1)
            this.path = this.path.substring(0, this.path.length() - 1);

        this.name = name;
        this.type = type;
        this.arcposition = arcposition;
        this.subtune = subtune;
        this.title = title;
        this.composer = composer;
        this.dbid = dbid;
        this.rating = rating;
        this.modland_dbid = modland_dbid;
        this.datasource = datasource;
        this.filesize = filesize;
        this.date = date;
    }

    public FileInfo(String path, String name, long arcposition, int subtune, String title, String composer, int dbid, int rating, int modland_dbid, long filesize, long date, int datasource) {
        this.path = path;
        // Unlike the other constructor, a bare "/" is also trimmed, leaving an empty path that
        // getPath later turns into "/"+name.
        if(path.endsWith("/"))
            this.path = this.path.substring(0, this.path.length() - 1);
        this.name = name;
        // This constructor always sets this fixed type instead of taking one as a parameter.
        this.type = 264;
        this.arcposition = arcposition;
        this.subtune = subtune;
        this.title = title;
        this.composer = composer;
        this.dbid = dbid;
        this.rating = rating;
        this.modland_dbid = modland_dbid;
        this.datasource = datasource;
        this.filesize = filesize;
        this.date = date;
    }

    File getFile(){
        return new File(path, name);
    }

    public String getPath(){
        // A path containing "://" with an empty name is returned unchanged, with no "/" appended.
        if(path!=null && !path.isEmpty() && path.contains("://") && name!=null && name.isEmpty())
            return path;
        else if(path!=null && path.isEmpty()){
            if(name.startsWith("/"))
                return name;
            else
                return "/"+name;
        }else
            return path + "/" + name;
    }

    public String getName(){
        return name;
    }

    @Override
    public int hashCode(){
        // Built from the same two fields that equals compares, so entries that are equal always
        // share a hash.
        return path.hashCode() ^ name.hashCode();
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof FileInfo){
            return (((FileInfo)obj).path.equals(path) && ((FileInfo)obj).name.equals(name));
        }
        // For anything that is not a FileInfo, this falls back to reference equality.
        return super.equals(obj);
    }
}
