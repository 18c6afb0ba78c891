package io.card.payment;

/**
 * Each constant supplies its own argument array for Runtime.exec.
 */
public enum ExecShell$SHELL_CMD {
	check_su_binary {
		String[] command() {
			return new String[] { "/system/xbin/which", "su" };
		}
	};

	abstract String[] command();
}
