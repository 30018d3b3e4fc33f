/*
 * Repeats a camera step on a background thread while GLInteriorActivity's state_move keeps the
 * direction it had when the thread started. It calls MoveForward or MoveBackward every 100 ms. The
 * loop ends only when state_move is changed elsewhere, and Start creates a new thread on every
 * call.
 */
package com.prisalor.myroom.pro.Viewer3D;

public class MoveThread implements Runnable
{
	public Thread  t;
	GLInteriorActivity context;
	
	public MoveThread(GLInteriorActivity cntx)
	{
		context = cntx;
	}
	
	public void Start()
	{
		t = new Thread(this);
		t.start();
	}
	
	public void run()
	{
		if(context.state_move == GLInteriorActivity.MOVE.FORWARD)
		{
			// state_move is read again on each pass, so changing it stops the loop within about
			// 100 ms.
			while(context.state_move == GLInteriorActivity.MOVE.FORWARD)
			{
				context.MoveForward();
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if(context.state_move == GLInteriorActivity.MOVE.BACKWARD)
		{
			while(context.state_move == GLInteriorActivity.MOVE.BACKWARD)
			{
				context.MoveBackward();
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
