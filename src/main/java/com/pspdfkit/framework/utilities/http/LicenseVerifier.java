package com.pspdfkit.framework.utilities.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.pspdfkit.framework.FrameworkGlobals;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.utilities.ExecutorHolder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Scheduler;
import rx.functions.Action0;

/**
 * Sends the encrypted license ping to the server.
 */
public final class LicenseVerifier {
    /**
     * Pings the server with the license info on a background worker
     * when running with a demo license, in a debuggable build or on an emulator.
     */
    public static void verifyLicense(Context context) {
        /** Only ping the server if any of the following holds:
         * - we have a demo license
         * - we are in a debug build
         * - we are in the Android Studio emulator. */
        if (!PSPDFKitNative.isDemoLicense() && (context.getApplicationInfo().flags & 2) == 0 && !Build.FINGERPRINT.contains("generic")) {
            // Returns unless the demo license, debuggable flag (bit 2, FLAG_DEBUGGABLE) or a
            // "generic" emulator fingerprint holds.
            return;
        }

        FrameworkGlobals.getUtilities();
        // Each call gets a fresh worker at priority 1 on the IO executor, so the network work
        // never runs on the caller's thread.
        final Scheduler.Worker worker = ExecutorHolder.ThreadPools.getIoExecutor().createScheduler(1).createWorker();
        worker.schedule(new Action0() {
            @Override
            public final void call() {
                try {
                    String licenseInfoString = buildLicenseInfo(context);
                    // Null only when building the JSON failed; nothing is sent then.
                    if (licenseInfoString == null) { return; }
                    // encryptPayload may return null; sendPing then sends nothing and returns
                    // false.
                    sendPing(encryptPayload(licenseInfoString));
                } catch (final Exception e) {}
                // Releases the worker after the ping, whether it succeeded or an exception was
                // caught.
                worker.unsubscribe();
            }
        });

    }


    /**
     * Created lazily on first use and then shared by all later payloads.
     */
    private static SecureRandom secureRandom = null;

    /**
     * Creates a hybrid encrypted payload with the license info to be sent in the
     * API v1 "/ping" endpoint.
     * The payload includes the AES key and the initialization vector encrypted using RSA.
     */
    private static byte[] encryptPayload(String licenseInfoString) {
        byte[] payload;
        try {
            // create AES cipher.
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (secureRandom == null) {
                // The seeder runs once, before the first SecureRandom exists.
                SecureRandomSeeder.seed();
                secureRandom = new SecureRandom();
            }

            // create AES key and IV.
            byte[] aesKey = new byte[32]; // 256 bit.
            byte[] iv = new byte[16]; // Block size for AES is always 128 bit.
            secureRandom.nextBytes(aesKey);
            secureRandom.nextBytes(iv);
            // A fresh key and IV for every payload, so no two pings share them.
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));

            // Encrypt payload string.
            byte[] encryptedPayload = aesCipher.doFinal(licenseInfoString.getBytes("UTF-8"));

            // decode the DER encoded RSA public key.
            byte[] encodedPublicKey = Base64.decode("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAxI1UDzX2pkW+ttxNfXcwkuwkKyXJa4GNDT1OY4JEjc2CZ+u5hFdTse1yEir2vFS68D+riJeINuRX6lvOcbhyiV0oxDgB3mghUgWlZrsfSsr4aMQDANn4c/NljxcrXUfh4rbZ/oTYO7zcUsdLKkqMYvQn07qlUtgF0QE924ayowSahRKhPvXTvG8NwZB7JWfjcCXFrv5GrLTPLLgD5K5++5WGkjAn1AqV1CPhzVyGgW4Uh3kX7sdYlu1VN5xNVFz4iT86tX3c8y6NmLv4rQM3qYWmCRbj9s1FuTiKeb6Z2k66S4kVW5Z4IrnDPNkwS4gbmXJl/4e8XSKXj4LsLsxxRowVUzDER+RtpW/PmT2X2e8vF5BlvzwR+I+wT5LHo+JLRLAzWWHmN7ox1yH2G8ZRNWdpjMYpDHU8CYVotLWolEWdrVUKdeb57cywnmWecEKHjLoWVpNtsA+JOBtpio2gqdzFPAmWdXlKg/vSgfbJITNTMJwP4dXl11Q44p8AD3pMGHo3LKCHUUTS6MZIJdgiXDBgUmZht4HvZd0Ahl1upQiPkyo10Al0EOsb9dslUFs0pk3YBROjPr5Pycv/oI1yJmhXIG8uLEP1zmm7BO8Qcgi8zesBUYETm26hgEfy8hed/OMVims9zwqnJny4j8Sj+nHGfbLla4m9eU7iRLZAhr0CAwEAAQ==", Base64.DEFAULT);

            // create RSA cipher.
            Cipher rsaCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            // The 48-byte key-plus-IV buffer must fit in one RSA block minus the 11 bytes of
            // PKCS#1 padding overhead.
            rsaCipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedPublicKey)));

            // Create unified AES key and IV buffer.
            byte[] aesKeyAndIv = new byte[aesKey.length + iv.length];

            // Copy aes key and iv into the buffer.
            System.arraycopy(aesKey, 0, aesKeyAndIv, 0, aesKey.length);
            // Layout is key (bytes 0 to 31) then IV (bytes 32 to 47); the receiver splits at
            // offset 32.
            System.arraycopy(iv, 0, aesKeyAndIv, aesKey.length, iv.length);

            // Encrypt the buffer.
            byte[] encryptedKeyAndIv = rsaCipher.doFinal(aesKeyAndIv);

            // The RSA output is always as long as the key modulus, so the AES part starts at a
            // fixed offset. With PKCS5 padding, AES output is the input rounded up to the next
            // multiple of 16, e.g. 100 bytes to 112 and 96 to 112.
            payload = new byte[encryptedKeyAndIv.length + encryptedPayload.length];

            // Copy the encrypted payload and the encrypted AES key plus IV into the
            // destination buffer, so it'll look like this:
            //  | encrypted AES key plus IV | encrypted payload |
            System.arraycopy(encryptedKeyAndIv, 0, payload, 0, encryptedKeyAndIv.length);
            System.arraycopy(encryptedPayload, 0, payload, encryptedKeyAndIv.length, encryptedPayload.length);
        } catch (final NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                BadPaddingException |
                IllegalBlockSizeException |
                UnsupportedEncodingException |
                InvalidAlgorithmParameterException |
                InvalidKeySpecException e) {
            // Null marks failure; runtime exceptions are not caught here and reach the worker's
            // catch instead.
            payload = null;
        }
        return payload;
    }

    /**
     * Sends the ping to "/api/v1/ping".
     * @param payload the encrypted payload to be sent.
     * @return true if everything went well, false otherwise.
     */
    private static boolean sendPing(byte[] payload) {
        if (payload != null) {
            try {
                HttpURLConnection connection = PublicDataProviderAdapter.openConnection("/api/v1/ping");

                // Needed before getOutputStream can send the request body.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.connect();

                OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                outputStream.write(payload);
                // Pushes the buffered bytes out before the response code is read, which completes
                // the request.
                outputStream.flush();

                int responseCode = connection.getResponseCode();
                PublicDataProviderAdapter.releaseConnection(connection);
                connection.disconnect();

                // Any status below 300 counts as success.
                return responseCode < 300;
            } catch (final IOException e) { }
        }
        return false;
    }

    /**
     * Builds the ping data.
     */
    @Nullable private static String buildLicenseInfo(Context context) {
        String licenseInfo = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("product_id", 2);

            // For example "5.1/22": release name, then API level.
            jsonObject.put("system_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);
            // Three fields joined by "/": manufacturer, model, device.
            jsonObject.put("device_model", Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE);
            jsonObject.put("preferred_locale", Locale.getDefault().toString());
            jsonObject.put("bundle_id", context.getPackageName());

            try {
                // If the package cannot be found, both app version keys are left out and the rest
                // is still sent.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                jsonObject.put("app_version", info.versionName);
                // versionCode is sent as a string, not a number.
                jsonObject.put("app_version_short", String.valueOf(info.versionCode));
            } catch (final PackageManager.NameNotFoundException e) { }

            jsonObject.put("pspdf_version", "1.3.0");
            jsonObject.put("pspdf_date", "2015-08-19T08:31:24Z");

            // Uses the same demo check as verifyLicense.
            if (PSPDFKitNative.isDemoLicense()) {
                jsonObject.put("license_kind", "demo_key");
            } else {
                jsonObject.put("license_kind", "license");
            }

            jsonObject.put("license_id", PSPDFKitNative.lid());

            // Null is returned only if a JSONException was thrown.
            licenseInfo = jsonObject.toString();
        } catch (final JSONException e) { }
        return licenseInfo;
    }
}
