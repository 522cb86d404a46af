package com.quarovel.adviqo.adviqo_android.administration;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * This class can be used to hold application events or messages until a resume event occurs. All messages are
 * buffered while paused (see pause()). To process the buffered messages and continue processing, call resume().
 * 
 */
public abstract class PauseHandler extends Handler
{
	final Vector<Message> messageQueueBuffer = new Vector<Message>();

	private boolean paused;

	public final void resume()
	{
		paused = false;
		// Buffered messages are re-sent in arrival order. They pass through handleMessage again,
		// so pausing during the flush buffers them once more.
		while (messageQueueBuffer.size() > 0)
		{
			Message msg = messageQueueBuffer.elementAt(0);
			messageQueueBuffer.removeElementAt(0);
			sendMessage(msg);
		}
	}

	public final void pause()
	{
		paused = true;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		if (paused)
		{
			// Buffer a copy of the message until resume() is called
			Message msgCopy = new Message();
			msgCopy.copyFrom(msg);
			messageQueueBuffer.add(msgCopy);
		}
		else
		{
			processMessage(msg);
		}

	}

	abstract protected void processMessage(Message msg);   
}
