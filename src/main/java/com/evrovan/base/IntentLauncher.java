/*
 * Template for launching an activity: a subclass builds the Intent, start optionally adds
 * FLAG_ACTIVITY_NEW_TASK, then hands it to launch, which subclasses may override.
 */
package com.evrovan.base;

import android.content.Context;
import android.content.Intent;

public abstract class IntentLauncher{
	
	private boolean newTaskFlag;
	
	public IntentLauncher setNewTask(boolean newTask){
		this.newTaskFlag = newTask;
		return this;
	}

	public void start(Context context){
		Intent intent = createIntent(context);
		// A null intent means nothing is started.
		if(intent != null){
			if(newTaskFlag){
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			launch(context, intent);
		}
	}
	
	protected void launch(Context context, Intent intent) {
		context.startActivity(intent);
	}

	protected abstract Intent createIntent(Context context);
}
