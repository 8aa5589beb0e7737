/* Empty stand-in for libbasshls: lets System.loadLibrary("basshls") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
