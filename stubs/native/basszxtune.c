/* Empty stand-in for libbasszxtune: lets System.loadLibrary("basszxtune") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
