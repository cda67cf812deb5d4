/*
 * Runs one RequestManager call on a background thread, chosen by the integer in args[0], with the
 * call's parameters in the later slots. The thread polls every 250 ms under RequestManager.lock.
 * In state 0 it waits until RequestManager.busy is false and issues the call, in state 1 it waits
 * until RequestManager.phase leaves 1, and state -1 ends the loop. It also ends when
 * RequestManager.currentGeneration no longer equals the generation it was built with.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

final class WorkerThread extends Thread {
	/**
	 * The later slots must hold the types the matching case casts to; otherwise a
	 * ClassCastException ends the thread.
	 */
	private Object[] args;
	/**
	 * Compared with RequestManager.currentGeneration to tell whether this thread is still the
	 * current one.
	 */
	private int generation;
	/**
	 * 0 while waiting to issue, 1 once issued, -1 when finished.
	 */
	private int state;

	WorkerThread(final Object[] args, final int generation) {
		this.state = 0;
		this.args = args;
		this.generation = generation;
	}

	/**
	 * Ends the loop and calls requestStop(false) only when no newer generation has started, so a
	 * stale thread never stops a newer thread's request. run calls it while holding the lock; Java
	 * monitors are reentrant, so the nested synchronized does not block.
	 */
	private void cancel() {
		state = -1;
		synchronized (RequestManager.lock) {
			if (generation == RequestManager.currentGeneration) {
				RequestManager.requestStop(false);
			}
		}
	}

	@Override
	public final void run() {
		boolean issued;
		while (state >= 0) {
			synchronized (RequestManager.lock) {
				// Checked under the lock on every pass, so a newer generation ends this thread;
				// continue re-tests state, which is now -1. The issue below holds the lock too, so a
				// newer start never falls between this check and the issue.
				if (generation != RequestManager.currentGeneration) {
					state = -1;
					continue;
				}
				if (state == 0 && !RequestManager.busy) {
					// state becomes 1 before the call, so a call that returns false leads to
					// cancel rather than to a retry.
					state = 1;
					// (int) unboxes an Integer. Cases 4 and 19 read nothing beyond the selector.
					switch ((int) args[0]) {
					case 0:
						issued = RequestManager.requestSession((String) args[1], (Boolean) args[2]);
						break;
					case 1:
						issued = RequestManager.requestLogin((String) args[1], (Boolean) args[2], (Integer) args[3], (String) args[4], (String) args[5], (String) args[6]);
						break;
					case 2:
						issued = RequestManager.requestPurchase((String) args[1], (String) args[2], (String) args[3], (Boolean) args[4], (String) args[5], (Boolean) args[6]);
						break;
					case 3:
						issued = RequestManager.requestDownload((String) args[1], (String) args[2], (String) args[3], (String) args[4], (Boolean) args[5]);
						break;
					case 4:
						issued = RequestManager.resolveMessage(Messages.primary);
						break;
					case 5:
						issued = RequestManager.requestUpdate((String) args[1], (Boolean) args[2], (String) args[3], (Integer) args[4], (String) args[5], (String) args[6], (String) args[7], (String) args[8], (String) args[9], (String[]) args[10]);
						break;
					case 6:
						issued = RequestManager.requestSync((Boolean) args[1]);
						break;
					case 7:
						issued = RequestManager.requestClose();
						break;
					case 8:
						issued = RequestManager.requestReset((Boolean) args[1]);
						break;
					case 9:
						issued = RequestManager.requestRegister((String) args[1], (String) args[2]);
						break;
					case 10:
						issued = RequestManager.requestRename((String) args[1], (String) args[2], (String) args[3]);
						break;
					case 11:
						issued = RequestManager.requestDelete((String) args[1], (String) args[2], (String) args[3]);
						break;
					case 12:
						issued = RequestManager.requestQuery((String) args[1]);
						break;
					case 13:
						issued = RequestManager.requestCheck((String) args[1]);
						break;
					case 14:
						issued = RequestManager.requestSubmit((String) args[1], (String) args[2], (String) args[3]);
						break;
					case 15:
						issued = RequestManager.requestBind((String) args[1], (String) args[2], (String) args[3], (String) args[4], (String) args[5]);
						break;
					case 16:
						issued = RequestManager.requestLink((String) args[1], (String) args[2], (String) args[3]);
						break;
					case 17:
						issued = RequestManager.requestUnlink((String) args[1], (String) args[2], (String) args[3], (String) args[4]);
						break;
					case 18:
						issued = RequestManager.requestSend((String) args[1], (String) args[2], (String) args[3], (String) args[4], (String) args[5], (String) args[6]);
						break;
					case 19:
						issued = RequestManager.resolveMessage(Messages.secondary);
						break;
					default:
						issued = false;
						break;
					}
					if (!issued) {
						this.cancel();
					}
				} else if (state == 1 && RequestManager.phase != 1) {
					this.cancel();
				}
			}
			// A finished thread exits at once instead of sleeping; an interrupt during the sleep
			// is ignored and the loop goes on.
			if (this.state >= 0) {
				try {
					Thread.sleep(250L);
				} catch (Exception e) {
				}
			}
		}
	}
}
