/* Empty stand-in for libbassape: lets System.loadLibrary("bassape") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
