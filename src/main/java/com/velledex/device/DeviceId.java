/*
 * Produces a lasting device identifier and the kind of source it came from. resolveStored returns
 * the GUID and type kept in Preferences when both are non-empty. Otherwise it calls generate and
 * writes both back, so later calls reuse them. generate prefers the device id, then the MDN,
 * hashes the chosen value and hex-encodes the digest; with neither usable it returns an unhashed
 * random number typed NONE. fromSession only feeds resolveStored from BillingSettings.
 */
package com.velledex.device;

import com.velledex.cache4.BillingSettings;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;

public class DeviceId
{
	public enum DeviceIdType
	{
		ESN,
		DEVICE_ID,
		MDN,
		NONE
	}

	private static final Logger log = LoggerFactory2.INSTANCE
			.getLogger(DeviceId.class.getSimpleName());

	public final String guid;
	public final DeviceIdType type;

	private DeviceId(String guid, DeviceIdType type)
	{
		this.guid = guid;
		this.type = type;
	}

	public static DeviceId fromSession(BillingSettings settings,
			Preferences preferences)
	{
		return resolveStored(settings.getDeviceId(), settings.getMdn(true), preferences);
	}

	public static DeviceId resolveStored(String deviceId, String mdn,
			Preferences preferences)
	{
		String guid = preferences.getString(PreferenceKey.DEVICE_GUID);
		String typeString = preferences
				.getString(PreferenceKey.DEVICE_GUID_TYPE);

		if (guid != null && !guid.isEmpty() && typeString != null
				&& !typeString.isEmpty())
		{
			// valueOf throws IllegalArgumentException if the stored type text is not one of the
			// enum constant names.
			return new DeviceId(guid, DeviceIdType.valueOf(typeString));
		}

		DeviceId deviceIdentifier = generate(deviceId, mdn);
		preferences.setString(PreferenceKey.DEVICE_GUID,
				deviceIdentifier.guid);
		preferences.setString(PreferenceKey.DEVICE_GUID_TYPE,
				deviceIdentifier.type.name());
		return deviceIdentifier;
	}

	public static DeviceId generate(String deviceId, String mdn)
	{
		DeviceIdType deviceIdType;
		String deviceIdentifier;
		// The literal text "NULL" counts as missing, so it falls through to the MDN branch or the
		// random branch.
		if (deviceId != null && !deviceId.isEmpty()
				&& !"NULL".equals(deviceId))
		{
			if (deviceId.startsWith(""))
			{
				deviceIdType = DeviceIdType.ESN;
			} else
			{
				deviceIdType = DeviceIdType.DEVICE_ID;
			}

			deviceIdentifier = String.valueOf(deviceId);
		} else if (mdn != null && !mdn.isEmpty()
				&& !"NULL".equals(mdn))
		{
			deviceIdType = DeviceIdType.MDN;
			deviceIdentifier = "".concat(String.valueOf(mdn));
		} else
		{
			// This is a decimal int string such as "-1289372", not hex, so its length and format
			// differ from hashed identifiers.
			return new DeviceId(String.valueOf(UUID.randomUUID().hashCode()), DeviceIdType.NONE);
		}

		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("");
		}
		catch (NoSuchAlgorithmException e)
		{
			log.warn("Error: " + e);
		}
		md.update(deviceIdentifier.getBytes());
		byte[] b = md.digest();

		StringBuffer sb = new StringBuffer();

		for (int aB : b)
		{
			// Masking maps the signed byte to 0..255; values below 16 get a leading zero so each
			// byte gives exactly two hex digits, e.g. 10 becomes "0a" and -1 becomes "ff".
			int v = aB & 0xff;
			if (v < 16)
			{
				sb.append('0');
			}

			sb.append(Integer.toHexString(v));
		}
		return new DeviceId(sb.toString(), deviceIdType);
	}
}
