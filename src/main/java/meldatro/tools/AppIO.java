package meldatro.tools;

/**
 * The application that runs a download: receives its status text,
 * debug output, signals and progress.
 */
public interface AppIO {

	public void statusWrite(String s);

	public void debugWriteLn(String s);

	public void signal(String sid);

	public void updateProcess(double percent);
}
