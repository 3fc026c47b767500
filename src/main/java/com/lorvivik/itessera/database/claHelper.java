/*
 * Defines and maintains the local SQLite schema in the file titan.db. Seventeen CREATE TABLE
 * statements are kept as string constants, and SQLiteOpenHelper runs them through onCreate the
 * first time the file is opened. When the stored schema version is lower than DATABASE_VERSION,
 * onUpgrade drops all seventeen tables and calls onCreate again. Any version bump therefore
 * discards every stored row instead of migrating it. The class holds no state of its own beyond
 * what SQLiteOpenHelper keeps. Creation or upgrade actually happens when a caller first obtains
 * the database through getWritableDatabase or getReadableDatabase.
 */
package com.lorvivik.itessera.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * No table declares a PRIMARY KEY, UNIQUE or foreign key constraint, so SQLite gives each one its
 * hidden rowid and id values may repeat. Links such as idProdotto or idAziendaSede are plain
 * integers the database never checks. Column types follow SQLite affinity rules: int and integer
 * both get INTEGER affinity and text gets TEXT. Flag and date columns such as actived, deleted or
 * lastUpdate are therefore stored as text.
 */
public class claHelper extends SQLiteOpenHelper {        
	
    /**
     * SQLiteOpenHelper resolves a plain name like this to a file in the app's private databases
     * directory, so each installation has its own copy.
     */
    private static final String DATABASE_NAME = "titan.db";
    /**
     * On open, SQLiteOpenHelper compares this with the version recorded in the file. A new file
     * gets onCreate, a lower stored version gets onUpgrade, and a higher stored version reaches
     * the default onDowngrade, which throws. For example, a device holding 764 that opens with 765
     * runs onUpgrade(db, 764, 765) and loses all rows. Changing a table string below without
     * raising this number leaves existing installs on the old schema.
     */
    private static final int DATABASE_VERSION = 765;
    
    // CREAZIONE TABELLE
    
    //TABELLA APP    
    private static final String appTable = 
            "create table app (" +            	
            	"id integer, " +
                "label text, " +
                
                "menu text, " +
                "footer text, " +
                "cardFront text, " +
                "cardRear text, " +
                "splash text, " +
                "flagSplash int, " +
                
                "header text, " +                
                "background text, " +
                "backgroundImage text, " +
                "marginTop int, " +
                "galleryHeight int, " +
                "bannerHeight int, " +
                "marginBottom int, " +
  
                "mail text, " +
                "iban text," +
                "sms text, " +
                
                "linkAppleStore text, " +
                "linkGooglePlay text, " +
                "linkStore text, " +
                "iosMinVersion text, " +
                "androidMinVersion text, " +
                
                // LISTE DI RIFERIMENTO, DOCUMENTI, OFFERTE
                "idDocumenti integer, " +
                "idOfferte integer, " +
                
                // INFO DA CARD
                "idInfoCard integer, " +
                "flagGridInfoCard int, " +
                "idCard int, " +
                "flagGridCard int, " +
                
                // RICHIESTA CARD
                "idDestinazioneRichiediCard int, " +
                "azioneRichiediCard text, " +
                "flagGridRichiediCard int, " +
                
                // MOVIMENTI PORTAFOGLIO
                "labelCredito text, " +
                "movimenti text, " +
                
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA ACCOUNT    
    private static final String accountTable = 
            "create table account (" +            	
            	"id integer, " +
                "label text, " +   
                "email text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA APP CONSOLLE    
    private static final String appConsolleTable = 
            "create table appConsolle (" +            	
            	"id integer, " +
                "idDestinazione integer, " +
                "azione text, " +
                "flagGrid text, " +
                "chiaveOrdinamento integer, " +
                "rowIndex integer, " +
                "colIndex integer, " +
                "rowSpan integer, " +
                "colSpan integer, " +
                "label text, " +
                "labelColor text, " +
                "icona text, " +
                "background text, " +
                "home text, " +
                "menu text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA APP GALLERY    
    private static final String appGalleryTable = 
            "create table appGallery (" +            	
            	"id integer, " +
            	"idDestinazione integer, " +
            	"azione text, " +
                "flagGrid int, " +
                "chiaveOrdinamento integer, " +
                "label text, " +
                "immagine text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    // TABELLA APP NOTIFICHE
    private static final String appNotificheTable = 
            "create table appNotifiche (" +            	
            	"id integer, " +
            	"idAccount int, " +
            	"idCategoria int, " +
            	"identificativoTessera text, " +
            	"label text, " +
            	"descrizione text, " +
    			"idDestinazione integer, " +
            	"azione text, " +
            	"flagGrid int, " +
                "read text, " +
                "visibileDal text, " +
                "visibileAl text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    // TABELLA PRODOTTI/CATEGORIE    
    private static final String categorieTable = 
            "create table categorie (" +            	
            	"id integer, " +
            	"idParent integer, " +
                "label text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA PRODOTTI
    private static final String prodottiTable = 
            "create table prodotti (" +            	
            	"id integer, " +
            	"idCategoria integer, " +
            	"idAccount integer, " +
            	"idParent integer, " +
            	"idTesseraCategoria integer, " +
            	"flagRiservato text, " +
                "chiaveOrdinamento integer, " +
                "label text, " +
                "sottotitolo text, " +
                "descrizione text, " +
                "codice text, " +
                "dettagli text, " +                
                "indicazionePrezzo text, " +
                "prezzo text, " +
                "miniatura text, " +                
                "immagine text, " +
                "video text, " +
                "utilizzoDal text, " +                
                "utilizzoAl text, " +
                "visibileDal text, " +                
                "visibileAl text, " +
                "openAllegati text," +
                
                "consolleDefault text, " +
                //Consolle
                "label1 text, " +
                "idDestinazione1 int, " +
                "azione1 text, " +
                "flagGrid1 text, " +
                                    
                "label2 text, " +
                "idDestinazione2 int, " +
                "azione2 text, " +
                "flagGrid2 text, " +
                
                "label3 text, " +
                "idDestinazione3 int, " +
                "azione3 text, " +
                "flagGrid3 text, " +
                
                "label4 text, " +
                "idDestinazione4 int, " +
                "azione4 text, " +
                "flagGrid4 text,  " +
                
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA PRODOTTI FOTO    
    private static final String prodottiFotoTable = 
            "create table prodottiFoto (" +            	
            	"id integer, " +
            	"idProdotto integer, " +
                "label text, " +
                "immagine text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA PRODOTTI ALLEGATI    
    private static final String prodottiAllegatiTable = 
            "create table prodottiAllegati (" +            	
            	"id integer, " +
            	"idProdotto integer, " +
                "label text, " +
                "allegato text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA CONTENUTI
    private static final String contenutiTable = 
            "create table contenuti (" +            	
            	"id integer, " +
            	"idAccount integer, " +
            	"idCategoria integer, " +
            	"identificativoTessera text, " +
            	"idTesseraCategoria integer, " +
            	"flagRiservato text, " +
                "chiaveOrdinamento integer, " +
                "layout text, " +
                "label text, " +
                "sottotitolo text, " +
                "descrizione text, " +                
                "website text, " +
                "targetWebsite text, " +                
                "media text, " +
                "gallery text, " +
                "openAllegati text, " +
                
                "consolleDefault text, " +
                //Consolle
                "label1 text, " +
    			"idDestinazione1 int, " +
                "azione1 text, " +
                "flagGrid1 text, " +
                                    
                "label2 text, " +
    			"idDestinazione2 int, " +
                "azione2 text, " +
                "flagGrid2 text, " +
                
                "label3 text, " +
    			"idDestinazione3 int, " +
                "azione3 text, " +
                "flagGrid3 text, " +
                
                "label4 text, " +
    			"idDestinazione4 int, " +
                "azione4 text, " +
                "flagGrid4 text, " +

                "visibileDal text, " +                
                "visibileAl text, " +
                
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA CONTENUTI ALLEGATI
    private static final String contenutiAllegatiTable = 
            "create table contenutiAllegati (" +            	
            	"id integer, " +
            	"idContenuto integer, " +
                "layout text, " +
                "label text, " +
                "sottotitolo text, " +
                "descrizione text, " +
                "media text, " +
                "idFiles text, " +
                "allegato text, " +
                "website text, " +
                "visibileDal text, " +                
                "visibileAl text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA AZIENDE SEDI    
    private static final String aziendeSediTable = 
            "create table aziendeSedi (" +            	
            	"id integer, " +
            	"idAccount integer, " +
                "chiaveOrdinamento integer, " + 
                "label text, " +
                "copertina text, " +
                "logo text, " +
                "ragioneSociale text, " +
                "indirizzo text, " +
                "cap text, " +
                "citta text, " +
                "partitaIva text, " +
                "orariEsercizio text, " +
                "linkMaps text, " +
                "latitudine text, " +
                "longitudine text, " +   
                "sms text, " +
                "website text, " +
                "targetWebsite text, " +
                "facebook text, " +
                "targetFacebook text, " +
                "youtube text, " +
                "targetYoutube text, " +
                "iban text, " +
                "note, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA AZIENDE SEDI RECAPITI    
    private static final String aziendeSediRecapitiTable = 
            "create table aziendeSediRecapiti (" +            	
            	"id integer, " +
                "idAziendaSede integer, " + 
                "label text, " +
                "recapito text, " +
                "predefinito text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA AZIENDE SEDI EMAIL    
    private static final String aziendeSediEmailTable = 
            "create table aziendeSediEmail (" +            	
            	"id integer, " +
                "idAziendaSede integer, " +  
                "label text, " +
                "email text, " +
                "alias text, " +
                "firma text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA AZIENDE SEDI GALLERY    
    private static final String aziendeSediGalleryTable = 
            "create table aziendeSediGallery (" +            	
            	"id integer, " +
                "idAziendaSede integer, " +    
                "idDestinazione int, " +
                "azione text, " +
                "label text, " +
                "immagine text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    //TABELLA TESSERE    
    private static final String tessereTable = 
            "create table tessere (" +            	
            	"idTessera integer, " +
            	"idAccount integer, " +
            	"idCategoria integer, " +
                "account text, " +
                "codice text, " +
                "pin text, " +
                "credito text, " +
                "nome text, " +
                "cognome text, " +
                "sesso text, " +                
                "dataNascita text, " +
                "codiceFiscale text, " +
                "indirizzo text, " +                
                "cap text, " +
                "citta text, " +
                "recapito text, " +
                "email text, " +
                "actived text, " +
                "login text" +
            ");";
    
    //TABELLA TESSERE MOVIMENTI    
    private static final String tessereMovimentiTable = 
            "create table tessereMovimenti (" +            	
            	"id integer, " +
            	"idTessera integer, " +
                "label text, " +
                "valore text, " +
                "direzione text, " +
                "firstInsert text, " +
                "lastUpdate text, " +
                "actived text, " +
                "deleted text" +                
            ");";
    
    
    //INIZIALIZZA L'HELPER CON NOME E VERSIONE DEL DATABASE
    public claHelper(Context context) {
            // A null CursorFactory makes queries return the default cursor type. The constructor
            // only records the name and version; the file is not opened or created until the first
            // getWritableDatabase or getReadableDatabase call.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    //CREA LE TABELLE DEL DATABASE
    public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only for a database with no recorded version, inside a
            // transaction it commits after setting the version. If any statement throws, every
            // table created so far is rolled back and the next open starts again from nothing.
            // Statement order has no effect because no table references another through a declared
            // constraint. Plain CREATE TABLE without IF NOT EXISTS fails when the table already
            // exists, which is why onUpgrade drops each table before calling this.
            db.execSQL(appTable);
            db.execSQL(accountTable);
            // appConsolle places its entries on a grid through rowIndex, colIndex, rowSpan and
            // colSpan, and orders them by chiaveOrdinamento. Its flagGrid column is declared text
            // here but int in appGallery and appNotifiche, so the same kind of value can be stored
            // with different types in different tables.
            db.execSQL(appConsolleTable);
            db.execSQL(appGalleryTable);
            db.execSQL(appNotificheTable);
            db.execSQL(categorieTable);
            // prodotti, and contenuti a few statements later, each carry four fixed action slots:
            // label1 to label4, idDestinazione1 to idDestinazione4, azione1 to azione4 and
            // flagGrid1 to flagGrid4, all held in the row itself. Adding a fifth slot means
            // changing both strings, raising DATABASE_VERSION and accepting the wipe that
            // onUpgrade performs.
            db.execSQL(prodottiTable);
            db.execSQL(prodottiFotoTable);
            db.execSQL(prodottiAllegatiTable);
            db.execSQL(contenutiTable);
            db.execSQL(contenutiAllegatiTable);
            // aziendeSedi includes a column named note declared with no type. SQLite accepts this
            // and gives it no affinity, so values are kept exactly as inserted without conversion.
            db.execSQL(aziendeSediTable);
            db.execSQL(aziendeSediRecapitiTable);
            db.execSQL(aziendeSediEmailTable);
            db.execSQL(aziendeSediGalleryTable);
            // tessere is keyed by idTessera instead of id and has no firstInsert, lastUpdate or
            // deleted columns. Code that filters or updates rows by id or by deleted does not
            // match this table; claProvider.editTessera matches on idTessera instead. Credit and
            // PIN values are stored as text.
            db.execSQL(tessereTable);
            // tessereMovimenti links to tessere only through the idTessera value, and each
            // movement amount in valore is stored as text.
            db.execSQL(tessereMovimentiTable);
    }
    
    //AGGIORNA IL DATABASE, ELIMINANDO E RICREANDO LE TABELLE
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The oldVersion and newVersion arguments are ignored, so every upgrade, however many
            // versions it spans, takes the same path: drop everything, then recreate. IF EXISTS
            // keeps a drop from failing when a table is absent from the old file. This list must
            // name the same seventeen tables as onCreate. A table created there but missing here
            // would survive the upgrade and make the following onCreate fail on its CREATE TABLE.
            db.execSQL("DROP TABLE IF EXISTS app");
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("DROP TABLE IF EXISTS appConsolle");
            db.execSQL("DROP TABLE IF EXISTS appGallery");
            db.execSQL("DROP TABLE IF EXISTS appNotifiche");
            db.execSQL("DROP TABLE IF EXISTS categorie");
            db.execSQL("DROP TABLE IF EXISTS prodotti");
            db.execSQL("DROP TABLE IF EXISTS prodottiFoto");
            db.execSQL("DROP TABLE IF EXISTS prodottiAllegati");
            db.execSQL("DROP TABLE IF EXISTS contenuti");
            db.execSQL("DROP TABLE IF EXISTS contenutiAllegati");
            db.execSQL("DROP TABLE IF EXISTS aziendeSedi");
            db.execSQL("DROP TABLE IF EXISTS aziendeSediRecapiti");
            db.execSQL("DROP TABLE IF EXISTS aziendeSediEmail");
            db.execSQL("DROP TABLE IF EXISTS aziendeSediGallery");
            db.execSQL("DROP TABLE IF EXISTS tessere");
            db.execSQL("DROP TABLE IF EXISTS tessereMovimenti");
            // Recreates the empty schema inside the same transaction SQLiteOpenHelper opened for
            // the upgrade. If this fails, the drops are rolled back too, leaving the old tables
            // and the old version in place.
            onCreate(db);
    }
}
