/*
 * Holds a process-wide status code that error handlers set to 1.
 */
package galrerix;

public class SystemCode {
    public static int ExecCode = 0;
	public SystemCode() {
	}
}
