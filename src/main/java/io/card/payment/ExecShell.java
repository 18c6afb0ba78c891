/*
 * Runs a fixed shell command and collects its standard output line by line. The only command
 * defined asks which for the path of su. It returns null if the process cannot be started, and
 * otherwise the lines read before any read error.
 */
package io.card.payment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ExecShell {
	private static String tag = ExecShell.class.getName();

	public static ArrayList runCommand(SHELL_CMD shellCmd) {

		String line = null;

		ArrayList fullResponse = new ArrayList();

		Process process = null;

		try {
			process = Runtime.getRuntime().exec(shellCmd.command());
		} catch (Exception e) {
			// Null, not an empty list, signals that the command could not be run at all.
			return null;
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

		try {

			while ((line = in.readLine()) != null) {
				fullResponse.add(line);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			// The process is destroyed after reading, even when reading failed.
			process.destroy();
		}

		return fullResponse;

	}

	public enum SHELL_CMD {
		check_su_binary {
			String[] command() {
				return new String[] { "/system/xbin/which", "su" };
			}
		};

		abstract String[] command();
	}
}
