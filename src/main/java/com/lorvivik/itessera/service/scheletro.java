package com.lorvivik.itessera.service;

/**
 * Interfaccia di comunicazione tra i fragment e l'activity.
 */
public interface scheletro {

    /**
     * azzeraPercorso and transition are passed straight through to the activity, which decides the
     * navigation.
     */
    public void loadView(int idDestinazione, String azione, String flagGrid, String transition, boolean azzeraPercorso);
    public void loadHomePage(String transition);
    public void realoadNotifiche();
    /**
     * The transition string names the direction, for example "toRight".
     */
    public void returnBack(String transition);
}
