/* Empty stand-in for libbassflac: lets System.loadLibrary("bassflac") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
