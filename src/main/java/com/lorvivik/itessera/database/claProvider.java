package com.lorvivik.itessera.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Thin wrapper over one writable connection; open must be called before any other method,
 * otherwise database and helper are still null and calls throw NullPointerException.
 */
public class claProvider {    
		
	//VARIABLI GLOBALI
	private SQLiteDatabase database;
	private claHelper helper;
	private Context context;
	
	//ASSEGNA IL CONTESTO OPERATIVO
	public claProvider(Context c) {
		context = c;
	}		
	
    //INIZIALIZZA L'HELPER E RIPORTA APERTA LA CONNESIONE AL DATABASE
	public claProvider open() throws SQLException {
		// A new helper is built on each open, so opening twice without close leaves the first
		// helper unreferenced and not closed.
		helper = new claHelper(context);
		database = helper.getWritableDatabase();
		return this;
	}
	
	//CHIDE L'HELPER E LA CONNESSIONE AL DATABASES
	public void close() {
		helper.close();
	}
	
	//INSERISCE I DATI NELLA TABELLA TRAMITE CONTENTVALUES
	public long insert(String table, ContentValues insertValues) {
		// Throws SQLException on failure instead of returning -1; since no table has a key, the
		// same id can be inserted twice.
		return database.insertOrThrow(table, null, insertValues);
	}
	
	//MODIFICA LA CONDIZIONE INDICATA CON I CAMPI IMPOSTATI NELLA FUNZIONE
	public boolean edit(String table, ContentValues updateValues, long idKey) {
		// The key is concatenated into the WHERE clause; it is a long, so only digits and a sign
		// can appear. Returns false when no row has that id.
		return database.update(table, updateValues, "id=" + idKey, null) > 0;
	}
	
	public boolean editTessera(String table, ContentValues updateValues, long idKey) {
		// Same as edit but keyed on idTessera, needed because the tessere table has no id column.
		return database.update(table, updateValues, "idTessera=" + idKey, null) > 0;
	}
	
	//EFFETTUA UNA RICERCA SULLE TABELLE  TRAMITE LA QUERY IMPOSTATA
	public Cursor search(String table, String[] select, String where) {
			// The where string is passed as is, without bound arguments; null returns every row.
			// The caller must close the cursor.
			return database.query(table, select, where, null, null, null, null);
	}

	//EFFETTUA UNA RICERCA CON I PARAMETRI DELLA QUERY
	public Cursor search(String table, String[] select, String where, String[] args) {
		return database.query(table, select, where, args, null, null, null);
	}
    
	//EFFETTUA UNA RICERCA ORDINATA SULLE TABELLE TRAMITE LA QUERY IMPOSTATA
	public Cursor searchOrder(String table, String[] select, String where, String order) {
		return database.query(table, select, where, null, null, null, order);
	}
	
	//EFFETTUA LA CANCELLAZIONE DELLA TABELLA PASSANDO COME VARIABILE IL NOME DELLA TABELLA
	public int delete(String table) {
		// Null WHERE removes every row of the table and returns the count deleted; the table
		// itself remains.
		return database.delete(table, null, null);
	}
	
}
