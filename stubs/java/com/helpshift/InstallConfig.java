/*
 * Stand-in for the Helpshift SDK's InstallConfig, which has no plain jar. Carries no settings here.
 */
package com.helpshift;

public final class InstallConfig {

	private InstallConfig() {
	}

	public static final class Builder {

		public InstallConfig build() {
			return new InstallConfig();
		}
	}
}
