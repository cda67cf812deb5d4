package support.util.metadata;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data as strings.
 */
public final class MetaDataReader
{
	/**
	 * @param owner A Context, or a Dialog whose context is used.
	 * @return The value of the meta-data key, or null when it is not set.
	 */
	public static String getValue(Object owner, String key)
	{
		Context context = (owner instanceof Dialog) ? ((Dialog) owner).getContext() : (Context) owner;
		try
		{
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object value = (metaData == null) ? null : metaData.get(key);
			return (value == null) ? null : String.valueOf(value);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
