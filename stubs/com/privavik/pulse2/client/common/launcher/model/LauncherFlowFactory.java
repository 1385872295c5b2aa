// Stand-in for the Pulse client platform: starts a launcher flow.
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class LauncherFlowFactory {

	/** The flow's first state; installs go to {@code <pulse.stubs.dir>/installs}, which must be creatable. */
	public static InitialState initialize(Map<String, String> properties, PropertyScope scope) throws IOException {
		File stubsDir = new File(System.getProperty("pulse.stubs.dir",
				new File(System.getProperty("java.io.tmpdir"), "pulse-stubs").getPath()));
		File installs = new File(stubsDir, "installs");
		if (!installs.isDirectory() && !installs.mkdirs()) {
			throw new IOException("Cannot create " + installs);
		}
		return new InitialState(installs);
	}
}
