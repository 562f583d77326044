/*
 * Wraps Amazon Device Messaging registration for the ACountry activity held in the country field.
 * isAvailable checks for the ADM class by name, so callers can test for the library before using
 * it. register either starts registration or, when an id already exists, hands that id to
 * GameMain. unregister starts unregistration only when an id exists. Every SDK failure in these
 * methods is caught and logged rather than thrown.
 */
package com.ralvanex.acountry;

import com.amazon.device.messaging.ADM;

public class AmazonMessaging {
    static final String TAG = "[" + AmazonMessaging.class.getSimpleName() + "] ";
    
    ACountry country;
    
    public AmazonMessaging(final ACountry country) {
        this.country = country;
    }
    
    public static boolean isAvailable() {
        boolean ADMAvailable = false;
        try {
            // Class.forName throws ClassNotFoundException when the ADM library is not present, and
            // the flag then stays false.
            Class.forName("com.amazon.device.messaging.ADM");
            ADMAvailable = true;
        } catch (final ClassNotFoundException e) {
        	Logger.error(TAG + "ADM is not available on this device");
        }
        return ADMAvailable;
    }

    /**
     * Starts the registration process for ADM
     */
    public void register() {
        Logger.info(TAG + "start register..." + this.country);
        try {
            final ADM adm = new ADM(this.country.getApplicationContext());
            if (adm.isSupported()) {
                // A null id means the app is not registered yet. After startRegister, the id is
                // expected through onRegistered in ADMMessageService, which also passes it to
                // GameMain.
                if (adm.getRegistrationId() == null) {
                     adm.startRegister(); 
                } else {
                    Logger.info(TAG + "already register " + adm.getRegistrationId());
                    // GameMain.instance() may return null, and in that case the existing id is not
                    // stored anywhere.
                    final GameMain game = GameMain.instance();
                    if (game != null)
                        game.setGCMRegistrationId(adm.getRegistrationId());
                }
            } else {
            	Logger.error(TAG + "register, ADM is not supported");
            }
        } catch (final Exception e) {
        	Logger.error(TAG + "register, ADM is not supported " + e.getMessage());
        }
    }

    /**
     * Starts the unregistration process for ADM
     */
    public void unregister() {
        Logger.info(TAG + "start unregister...");
        try {
            final ADM adm = new ADM(this.country);
            if (adm.isSupported()) {
                if (adm.getRegistrationId() != null) {
                    adm.startUnregister(); 
                }
            } else {
            	Logger.error(TAG + "unregister, ADM is not supported");
            }
        } catch (final Exception e) {
        	Logger.error(TAG + "register, ADM is not supported " + e.getMessage());
        }
    }
}
