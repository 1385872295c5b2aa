// Stand-in for the Pulse client platform: told about the launcher's background operations.
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;

public interface IBackgroundableOperationAware {

	void starting(BackgroundableOperation op);

	void stopped(BackgroundableOperation op);

	void unhandledResult(BackgroundableOperation op, FatalErrorState state);
}
