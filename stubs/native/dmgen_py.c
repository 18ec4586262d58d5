/*
 * Stand-in for the pack generator's bundled Python runtime (libdmgen_py.so, an executable
 * shipped in the native library folder as on Android). It runs the machine's python3 with the
 * arguments it was given (-X utf8 <script> <game> <out>), after clearing PYTHONHOME and
 * LD_LIBRARY_PATH, which PackGenerator.environment points at the bundled runtime.
 */
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

int main(int argc, char **argv)
{
	(void)argc;
	unsetenv("PYTHONHOME");
	unsetenv("LD_LIBRARY_PATH");
	argv[0] = "python3";
	execvp("python3", argv);
	perror("dmgen_py: python3");
	return 127;
}
