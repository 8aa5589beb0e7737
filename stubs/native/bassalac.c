/* Empty stand-in for libbassalac: lets System.loadLibrary("bassalac") succeed. The BASS API itself is pure Java (stubs/java/com/un4seen/bass). */
