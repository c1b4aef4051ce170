/*
 * Lazily created, process-wide singleton holding in memory the current transaction, key, key name
 * and the app block status. Callers set these values and read them later. The status predicates
 * all derive from one stored BlockAppStatus.
 */
package ru.zaltevio.mydss.utils;

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.Transaction;

public class SharedUtils
{
	private static SharedUtils utils;

	private Transaction currentTransaction;

	private PCKey currentKey;

	private String keyName;

	private MyEnums.BlockAppStatus blockAppStatus;

	public static SharedUtils getInstance()
	{
		if (utils == null)
		{
			utils = new SharedUtils();
		}
		return utils;
	}

	public Transaction getCurrentTransaction()
	{
		return currentTransaction;
	}

	public void setCurrentTransaction(Transaction currentTransaction)
	{
		this.currentTransaction = currentTransaction;
	}

	public PCKey getCurrentKey()
	{
		return currentKey;
	}

	public void setCurrentKey(PCKey currentKey)
	{
		this.currentKey = currentKey;
	}

	public String getKeyName()
	{
		return keyName;
	}

	public void setKeyName(String keyName)
	{
		this.keyName = keyName;
	}

	public boolean isRooted()
	{
		return (getBlockApp() == MyEnums.BlockAppStatus.DETECTING_ROOT) || (getBlockApp() == MyEnums.BlockAppStatus.ROOT);
	}

	public boolean isSpy()
	{
		return (getBlockApp() == MyEnums.BlockAppStatus.DETECTING_SPY) || (getBlockApp() == MyEnums.BlockAppStatus.SPY);
	}

	public boolean checkingAntiviruses()
	{
		return (getBlockApp() == MyEnums.BlockAppStatus.DETECTING_ANTIVIRUSES);
	}

	/**
	 * Blocks for root or spy status, whether still detecting or detected; DETECTING_ANTIVIRUSES
	 * alone does not block.
	 */
	public boolean isBlockApp()
	{
		return isRooted() || isSpy();
	}

	public MyEnums.BlockAppStatus getBlockApp()
	{
		// Until setBlockApp stores a non-null value, the status reads as DETECTING_ROOT, so
		// isRooted and isBlockApp return true.
		if (blockAppStatus == null)
		{
			blockAppStatus = MyEnums.BlockAppStatus.DETECTING_ROOT;
		}
		return blockAppStatus;
	}

	/**
	 * Replaces the whole block status.
	 */
	public void setBlockApp(MyEnums.BlockAppStatus blockApp)
	{
		blockAppStatus = blockApp;
	}
}
