/*
 * Builds a key from three ints in the w.w resource. In connect, it reads port and host values from
 * the u.u resource, starts a WorkerThread with this object and waits for a status. connect polls
 * the synchronized status every 20 ms with no timeout, and returns once setStatus stores a value
 * of 0 or more. If w.w is absent or unreadable, key and serverFlag become NOFILE.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 网络号码管理类，主要作用是返回网络连接的号码信息
 *
 */
public final class NetworkConfig
{
	private String appId = String.valueOf(106691608);
	private String serverFlag = null;
	static byte mode;
	private byte status = -127;

	String host;
	String port;
	String serial;
	String key = null;

	public NetworkConfig(GameMIDlet theMIDlet)
	{
		String tempKey = readKey();
		if (tempKey != null)
		{
			this.key = tempKey;
		}
		else
		{
			this.serverFlag = "NOFILE";
			this.key = "NOFILE";
		}
	}

	/**
	 * 从档案中读取加密字段
	 *
	 * @return 加密字段
	 */

	private String readKey()
	{
		InputStream is = this.getClass().getResourceAsStream("/w.w");
		DataInputStream dins = new DataInputStream(is);
		String mKey = null;
		if (is != null)
		{
			try
			{
				this.serverFlag = String.valueOf(dins.readInt());
				// The key joins G, the first int, W, the second int, PS and the third int as
				// decimal text.
				mKey = "G" + serverFlag +
				       "W" + dins.readInt() +
				       "PS" + dins.readInt();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					dins.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

		}
		return mKey;
	}


	/**
	 * 启动连接线程并等待结果。
	 *
	 * @return 状态码
	 */
	public final byte connect(byte dictate, byte connected)
	{
		host = appId;
		port = "30";
		serial = String.valueOf(dictate);
		mode = connected;

		// Reset to a negative value so that a status left by an earlier call cannot end the wait
		// below.
		status = (byte) (-127);
		InputStream is = this.getClass().getResourceAsStream("/u.u");
		DataInputStream dins = new DataInputStream(is);
		if (is != null)
		{
			try
			{
				// The resource's first int replaces port and the second replaces host; without the
				// resource, the defaults set above stay.
				port = String.valueOf(dins.readInt());
				host = String.valueOf(dins.readInt());
				System.out.println("strDictate==" + port);
				System.out.println("strPort==" + host);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					dins.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		WorkerThread th = new WorkerThread(this);
		th.start();
		while (getStatus() < 0)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return getStatus();
	}

	/**
	 * 同步获取状态码
	 *
	 * @return stutas 在此返回状态的值
	 */
	private synchronized byte getStatus()
	{
		return this.status;
	}

	/**
	 * 同步设置线程运行状态值
	 */
	final synchronized void setStatus(byte s)
	{
		status = s;
	}

}
