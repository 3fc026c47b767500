package com.lorvivik.itessera.service;

/**
 * Interfaccia di comunicazione tra i fragment e l'activity.
 */
public interface scheletro {

    /**
     * isActive and idPercorso are passed straight through to the activity, which decides the
     * navigation.
     */
    public void loadView(int newRMenu, String mTitle, String mSubtitle, String idPercorso, boolean isActive);
    public void loadHomePage(String modello);
    public void realoadNotifiche();
    /**
     * The modello string names the transition direction, for example "toRight".
     */
    public void returnBack(String modello);
}
