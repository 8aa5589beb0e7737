/*
 * Local disk file exposed as a FileSource; sibling lookups and listings resolve against its parent
 * directory.
 */
package com.garretor.droidsounde.file;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class RealFileSource extends FileSource{
    private File file;
    public RealFileSource(File f){
        super(f);
        file = f;
    }

    @Override
    protected File intGetFile(){
        return file;
    }

    @Override
    public FileSource getRelative(String relativeName){
        // The name resolves next to this file, so a.mod with "b.smp" yields b.smp in the same
        // folder.
        return new RealFileSource(new File(file.getParentFile(), relativeName));
    }

    @Override
    public long getLength(){
        return file.length();
    }

    @Override
    public Set<String> getFileList(){
        Set<String> s = new HashSet<String>();
        // list() returns null for an unreadable directory, which yields an empty set.
        String[] files = (new File(file.getParent())).list();

        for(int i = 0; files != null && i<files.length; i++)
            s.add(files[i]);
        return s;
    }

}
