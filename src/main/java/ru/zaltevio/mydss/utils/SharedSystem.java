/*
 * Persists app state in the "com.safetech.paycontrol" SharedPreferences file: the push device
 * token and service type, pending push counts per user, protection items, a spy-app list and an
 * antivirus flag. Wrong-password counters and key block timestamps go to two separate preference
 * files. The constructor loads everything once through loadData into fields. Each mutator then
 * changes that in-memory copy and writes it back with the matching save method, so the fields stay
 * the working state. Push items are stored as a count plus indexed entries, and spy apps as one
 * comma-joined string.
 */
package ru.zaltevio.mydss.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PushNotificationData;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.fingerprint.ProtectionStorage;
import ru.zaltevio.mydss.push.PushItem;

/**
 * Хранение информации, о целостности приложения.
 *
 */
public class SharedSystem
{
	/**
	 * Together with BLOCKING_KEY_PERIOD (300000 ms), a key that reaches five wrong password
	 * submissions is reported as blocked by isKeyBlocked for five minutes after the last recorded
	 * failure.
	 */
	public static final int MAX_ATTEMPTS_TO_SUBMIT_PASSWORD = 5;
	private static final String PREFS_INVALID_PASSWORDS_COUNT = "pc_count_invalid_passwords";
	private static final String PREFS_BLOCKED_KEYS = "pc_blocked_keys";
	public static final int BLOCKING_KEY_PERIOD = 5 * 60 * 1000; /* 5 min */

	private static final String PREF_ANTIVIRUS = "antivirus";

	public static final String TAG = "SharedSystem";

	public static final String PREF_NAME = "com.safetech.paycontrol";
	public static final String PREF_KEY_TOKEN = "key_token";
	public static final String PREF_KEY_TOKEN_TYPE = "key_token_type";
	/**
	 * savePush appends the item index to this prefix, giving key_push_id_0, key_push_id_1 and so
	 * on.
	 */
	public static final String PREF_KEY_PUSH_ID = "key_push_id_";
	public static final String PREF_KEY_PUSH_COUNT = "key_push_count";

	private static final String PREF_KEY_PROTECTION = "key_protection";

	private static final String PREF_SPY_APPS = "spy_apps";

	private String currentDeviceToken;
	private PushNotificationData.ServiceType currentPushServiceType;
	private Context context;
	private ArrayList<PushItem> push_ids = new ArrayList<>();

	private DeepLink deepLink;

	private ProtectionStorage protectionStorage;

	private List<String> spyApps = new ArrayList<>();

	/**
	 * Load failures are only printed, so a partly loaded instance is still returned;
	 * getProtectionStorage creates an empty storage if loading stopped before it was set.
	 */
	public SharedSystem(Context context)
	{
		this.context = context;
		try
		{
			loadData(context);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ProtectionStorage getProtectionStorage()
	{
		if (protectionStorage == null)
		{
			protectionStorage = new ProtectionStorage();
		}
		return protectionStorage;
	}

	/**
	 * Upserts by key name: an existing item keeps its identity and takes the new salt and type,
	 * otherwise the given item is added; storage is persisted in both cases, and a null argument
	 * does nothing.
	 */
	public void changeProtectionItem(ProtectionItem protectionItem)
	{
		if (protectionItem != null)
		{
			ProtectionItem item = findProtectionItem(protectionItem.getKeyName());
			if (item == null)
			{
				getProtectionStorage().addItem(protectionItem);
			}
			else
			{
				item.setSalt(protectionItem.getSalt());
				item.setType(protectionItem.getType());
			}
			saveProtection();
		}
	}

	/**
	 * Renames the item stored under oldKeyName; storage is written even when no item matches, and
	 * nothing happens when newKeyName is null.
	 */
	public void changeKeyNameProtectionItem(String newKeyName, String oldKeyName)
	{
		if (newKeyName != null)
		{
			ProtectionItem item = findProtectionItem(oldKeyName);
			if (item != null)
			{
				item.setKeyName(newKeyName);
			}
			saveProtection();
		}
	}

	/**
	 * Adds without looking for an item with the same key name, unlike changeProtectionItem.
	 */
	public void addProtectionItem(ProtectionItem protectionItem)
	{
		if (protectionItem != null)
		{
			getProtectionStorage().addItem(protectionItem);
			saveProtection();
		}
	}

	public ProtectionItem findProtectionItem(String keyName)
	{
		return getProtectionStorage().findItem(keyName);
	}

	public void removeProtectionItem(String keyName)
	{
		getProtectionStorage().removeItem(keyName);
		saveProtection();
	}

	// region DeepLinking

	public DeepLink getDeepLink()
	{
		return deepLink;
	}

	public void setDeepLink(DeepLink deepLink)
	{
		this.deepLink = deepLink;
	}

	// endregion

	// region Push

	public int getAllPushCount()
	{
		// Sums pending counts over all users, e.g. two items with counts 2 and 3 give 5.
		int count = 0;
		for (PushItem pushItem : getPush_ids())
		{
			count += pushItem.getCount();
		}
		LogSystem.e(TAG, "==== getAllPushCount::count = " + count);
		return count;
	}

	public boolean isPush()
	{
		return !getPush_ids().isEmpty();
	}

	public ArrayList<PushItem> getPush_ids()
	{
		if (push_ids == null)
		{
			push_ids = new ArrayList<>();
		}
		return push_ids;
	}

	public void setPush_ids(ArrayList<PushItem> push_ids)
	{
		this.push_ids = push_ids;
	}

	/**
	 * Only the first item whose user id matches case-insensitively is updated, and a count of zero
	 * removes it, so the list holds only users with pending pushes; storage is written even with
	 * no match.
	 */
	public void updateCountForPush(String userId, int count)
	{
		LogSystem.e(TAG, "==== updateCountForPush::push_id = " + userId + " (" + count + ")");
		Iterator<PushItem> iterator = getPush_ids().iterator();
		while (iterator.hasNext())
		{
			PushItem push = iterator.next();
			if (push.getUserId().equalsIgnoreCase(userId))
			{
				push.setCount(count);
				if (push.getCount() == 0)
				{
					iterator.remove();
				}
				LogSystem.e(TAG, "==== updateCountForPush::success::push_id = " + userId + " (" + count + ")");
				break;
			}
		}
		savePush();
	}

	public void decreaseCountForPush(String userId)
	{
		LogSystem.e(TAG, "==== decreaseCountForPush::push_id = " + userId);
		Iterator<PushItem> iterator = getPush_ids().iterator();
		while (iterator.hasNext())
		{
			PushItem push = iterator.next();
			if (push.getUserId().equalsIgnoreCase(userId))
			{
				// A count going from 1 to 0 removes the user's item.
				push.setCount(push.getCount() - 1);
				LogSystem.e(TAG, "==== decreaseCountForPush::push_id = " + userId + " (" + push.getCount() + ")");
				if (push.getCount() == 0)
				{
					iterator.remove();
				}
				break;
			}
		}
		savePush();
	}

	public void removePush_ids(String userId)
	{
		Iterator<PushItem> iterator = getPush_ids().iterator();
		while (iterator.hasNext())
		{
			PushItem push = iterator.next();
			if (push.getUserId().equalsIgnoreCase(userId))
			{
				iterator.remove();
				break;
			}
		}
		savePush();
	}

	public void clearAll()
	{
		getPush_ids().clear();
		savePush();
	}

	/**
	 * When the application and its PayControl are available, the user is counted only if the SDK's
	 * key list has a key with that user id; if listing fails, or no SDK is available, the user is
	 * counted without that check.
	 */
	public void addPush_ids(String userId)
	{
		if ((MyApplication.getApplication() != null) && (MyApplication.getApplication().getPayControl() != null))
		{
			MyApplication.getApplication().getPayControl().listKeys(new PCListKeysCallback()
			{
				@Override
				public void success(KeyInfo[] keys)
				{
					boolean found = false;
					for (KeyInfo key : keys)
					{
						if (key.getUserId().equalsIgnoreCase(userId))
						{
							found = true;
							break;
						}
					}
					if (found)
					{
						addPushId(userId);
					}
				}

				@Override
				public void error(PCError error)
				{
					addPushId(userId);
				}
			});
		}
		else
		{
			addPushId(userId);
		}
	}

	/**
	 * Increments every case-insensitive match rather than stopping at the first; an unknown user
	 * gets a new PushItem built from the user id.
	 */
	private void addPushId(String userId)
	{
		boolean found = false;
		for (PushItem push:getPush_ids())
		{
			if (push.getUserId().equalsIgnoreCase(userId))
			{
				push.setCount(push.getCount() + 1);
				found = true;
			}
		}
		if (!found)
		{
			getPush_ids().add(new PushItem(userId));
		}
		savePush();
	}

	// endregion

	// region currentPush
	public String getCurrentDeviceToken()
	{
		return currentDeviceToken;
	}

	public PushNotificationData.ServiceType getCurrentPushServiceType()
	{
		return currentPushServiceType;
	}

	/**
	 * Each of the two setters persists both token and type at once through saveLaunch.
	 */
	public void setCurrentDeviceToken(String currentDeviceToken)
	{
		this.currentDeviceToken = currentDeviceToken;
		saveLaunch();
	}

	public void setCurrentPushServiceType(PushNotificationData.ServiceType currentPushServiceType)
	{
		this.currentPushServiceType = currentPushServiceType;
		saveLaunch();
	}
	// endregion

	// region Spy Apps
	public List<String> getSpyApps()
	{
		if (spyApps == null)
		{
			spyApps = new ArrayList<>();
		}
		return spyApps;
	}

	public void addSpyApps(List<String> apps)
	{
		getSpyApps().addAll(apps);
		saveSpyApps();
	}

	public void addSpyApps(Set<String> apps)
	{
		getSpyApps().addAll(apps);
		saveSpyApps();
	}

	/**
	 * Splits the comma-joined string written by getSpyAppsForSaving and appends to the current
	 * list; a null or empty string adds nothing, and duplicates are kept.
	 */
	private void loadSpyApps(String str)
	{
		if((str != null) && (!str.isEmpty()))
		{
			String[] temp = str.split(",");
			for (String app:temp)
			{
				getSpyApps().add(app);
			}
		}
	}

	/**
	 * Returns the entries whose keys are absent from the stored list, with their values: stored
	 * [a] and input {a=x, b=y} give {b=y}.
	 */
	public HashMap<String, String> checkSpyApps(HashMap<String, String> apps)
	{
		HashMap<String, String> foundApps = new HashMap<>();
		for (String app:apps.keySet())
		{
			if(!getSpyApps().contains(app))
			{
				foundApps.put(app, apps.get(app));
			}
		}
		return foundApps;
	}

	private String getSpyAppsForSaving()
	{
		StringBuilder result = new StringBuilder();
		// Commas go only between entries: [a, b, c] becomes "a,b,c", and an empty list becomes "".
		int size = getSpyApps().size(), i = 0;
		for (String app:getSpyApps())
		{
			result.append(app);
			if(i < (size - 1)){
				result.append(",");
			}
			i++;
		}
		return result.toString();
	}

	private void saveSpyApps()
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(SharedSystem.PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_SPY_APPS, getSpyAppsForSaving());
			editor.apply();
		}catch (Exception e){}
	}

	// endregion

	// region Loading
	public void saveAntivirus(boolean isAntivirus)
	{
		SharedPreferences preferences = context.getSharedPreferences(SharedSystem.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_ANTIVIRUS, isAntivirus);
		editor.apply();
	}

	/**
	 * Reads the flag written by saveAntivirus, which is false until it has been saved.
	 */
	public boolean isReadyToWorkWithoutAntivirus()
	{
		SharedPreferences preferences = context.getSharedPreferences(SharedSystem.PREF_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREF_ANTIVIRUS, false);
	}

	public void saveLaunch()
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(SharedSystem.PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_KEY_TOKEN, currentDeviceToken);
			editor.putString(PREF_KEY_TOKEN_TYPE, currentPushServiceType.name());
			// commit writes synchronously, whereas saveProtection, saveSpyApps and saveAntivirus
			// use the asynchronous apply.
			editor.commit();
		} catch (Exception e)
		{
		}
	}

	public void savePush()
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(SharedSystem.PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// The count is written first, and loadData reads only indices below it, so entries
			// left at higher indices by an earlier, longer list are ignored.
			editor.putInt(PREF_KEY_PUSH_COUNT, getPush_ids().size());
			int i = 0;
			for (PushItem push : getPush_ids())
			{
				editor.putString(PREF_KEY_PUSH_ID + i, push.save());
				i++;
			}
			editor.commit();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void saveProtection()
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(SharedSystem.PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_KEY_PROTECTION, protectionStorage.save());
			editor.apply();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void loadData(Context context) throws Exception
	{
		SharedPreferences preferences = context.getSharedPreferences(SharedSystem.PREF_NAME, Context.MODE_PRIVATE);
		currentDeviceToken = preferences.getString(PREF_KEY_TOKEN, null);
		String tempServiceType = preferences.getString(PREF_KEY_TOKEN_TYPE, null);
		// A stored token without a type maps to Firebase; a missing or unknown type name makes
		// valueOf throw, which also falls back to Firebase.
		if((tempServiceType == null) && (currentDeviceToken != null)){
			currentPushServiceType = PushNotificationData.ServiceType.Firebase;
		}else {
			try
			{
				currentPushServiceType = PushNotificationData.ServiceType.valueOf(tempServiceType);
			}
			catch (Exception e)
			{
				currentPushServiceType = PushNotificationData.ServiceType.Firebase;
			}
		}
		int count = preferences.getInt(PREF_KEY_PUSH_COUNT, 0);
		for (int i = 0; i < count; i++)
		{
			PushItem push = new PushItem();
			push.parse(preferences.getString(PREF_KEY_PUSH_ID + i, ""));
			// Items whose parsed count is not positive are dropped during loading.
			if(push.getCount() > 0)
			{
				getPush_ids().add(push);
			}
		}

		// Replaces any storage created lazily before loading.
		protectionStorage = new ProtectionStorage();
		protectionStorage.load(preferences.getString(PREF_KEY_PROTECTION, ""));
		loadSpyApps(preferences.getString(PREF_SPY_APPS, ""));
	}

    /**
     * Counts failures per key name in their own preferences file. Once the count reaches
     * MAX_ATTEMPTS_TO_SUBMIT_PASSWORD, each further failure rewrites the block timestamp to now,
     * which extends the block. The counter is not reset here, so after a block expires the next
     * failure blocks the key again.
     */
    public void increaseInvalidPasswordSubmissions(PCKey key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_INVALID_PASSWORDS_COUNT, Context.MODE_PRIVATE);

        int numAttempts = sp.getInt(key.getKeyName(), 0);
        ++numAttempts;
        boolean saved = sp.edit().putInt(key.getKeyName(), numAttempts).commit();
        LogSystem.i(TAG, "Saved " + numAttempts + " wrong pass submissions for " + key.getKeyName() + ": " + saved);

        if (numAttempts >= MAX_ATTEMPTS_TO_SUBMIT_PASSWORD) {
            SharedPreferences blockedSP = context.getSharedPreferences(PREFS_BLOCKED_KEYS, Context.MODE_PRIVATE);
            saved = blockedSP.edit().putLong(key.getKeyName(), System.currentTimeMillis()).commit();
            LogSystem.i(TAG, "Set blocked state for " + key.getKeyName() + saved);
        }
    }

    /**
     * Zero means the key was never blocked or was cleared. A key blocked at T is still blocked at
     * T+240000 ms (below 300000) but not at T+360000 ms.
     */
    public boolean isKeyBlocked(PCKey key) {
        SharedPreferences blockedSP = context.getSharedPreferences(PREFS_BLOCKED_KEYS, Context.MODE_PRIVATE);
        long timeSaved = blockedSP.getLong(key.getKeyName(), 0);
        if (timeSaved == 0)
            return false;
        return System.currentTimeMillis() - timeSaved < BLOCKING_KEY_PERIOD;
    }

    /**
     * Writes zeros instead of removing the entries, and isKeyBlocked treats a zero timestamp as
     * not blocked.
     */
    public void clearInvalidPasswordSubmissions(String keyName) {
        boolean cleared = context.getSharedPreferences(PREFS_INVALID_PASSWORDS_COUNT, Context.MODE_PRIVATE)
                .edit().putInt(keyName, 0).commit();
        LogSystem.i(TAG, "Cleared wrong pass submissions for " + keyName + ": " + cleared);

        cleared = context.getSharedPreferences(PREFS_BLOCKED_KEYS, Context.MODE_PRIVATE).edit().putLong(keyName, 0).commit();
        LogSystem.i(TAG, "Cleared blocked state for " + keyName + ": " + cleared);
    }
}
