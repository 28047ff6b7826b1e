/*
 * Keeps the app's local SQLite database: it builds the tables from compact column specs, loads
 * them from XML asset files, and reads rows back as cursors or JSON. A shared instance, `me`, is
 * made once by `initialize` and cleared by `release`. Almost every public method opens the
 * database itself, does its work and closes it again, so calls do not depend on each other, but
 * nothing stays open between them. `fillBD` is the loading entry point and uses the stored
 * language variable to decide when to reload the per-language tables. Other methods handle typed
 * key/value settings, a personal visit list and stepping through works in catalog order.
 */
package org.syrorel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrorel.compat.Compatibility;
import com.aldemex.ng.mgb.CustomActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DBAdapter {
	
	public final static String TABLE_APLICACIONES = "aplicaciones";		
	public final static String TABLE_ARTISTAS = "artistas";		
	public final static String TABLE_AUDIOS = "audios";
	public final static String TABLE_ETAPAS = "etapas";
	public final static String TABLE_EVENTOS = "eventos";
	public final static String TABLE_IMAGENES = "imagenes";
	public final static String TABLE_ITEMS_REL = "items_relacionados";
	public final static String TABLE_LUGARES = "lugares";
	public final static String TABLE_OBRAS = "obras";
	public final static String TABLE_PIEZAS = "piezas";
	public final static String TABLE_PLANTAS = "plantas";
	public final static String TABLE_SALAS = "salas";
	public final static String TABLE_SPONSORS = "sponsors";
	public final static String TABLE_TERMINALES = "terminales";
	public final static String TABLE_TIPO_EVENTOS = "tipo_eventos";
	public final static String TABLE_TRAMOS = "tramos";
	public final static String TABLE_VIDEOS = "videos";
	public final static String TABLE_VARIABLES = "variables";
	public final static String TABLE_MIVISITA = "mivisita";
	
	public final static String VARIABLE_LANGUAGE = "language";
	public final static String VARIABLE_NUM_USES = "app_num_uses";
	public final static String VARIABLE_APP_VERSION = "app_version";
	
	
	/**
	 * Column specs use the name:type syntax read by `generateCreateTable`; Array columns are
	 * stored as plain TEXT, so list-valued fields keep whatever text the XML gave them.
	 */
	private static final String COLS_APLICACIONES = "id:int,titulo:String,swf:String,icon:String,inMuseum:Boolean";
	private static final String COLS_LUGARES = "id:int,id_planta:int,x:int,y:int,titulo:String,descripcion:String";
	private static final String COLS_PLANTAS = "id:int,titulo:String,descripcion:String";
	private static final String COLS_SALAS = "id:int,id_planta:int,x:int,y:int,titulo:String,descripcion:String";
	private static final String COLS_TERMINALES = "id:int,id_aplicacion:int,ip:String,titulo:String,inMuseum:Boolean";
	private static final String COLS_TRAMOS = "id:int,id_planta:int,x:int,y:int,importancia:int,imagenes:Array,trazado:Array";
	private static final String COLS_ARTISTAS = "id:int,nombre:String,lugar:String,biografia:String,obras:Array";
	private static final String COLS_AUDIOS = "id:int,titulo:String,src_audio:String";
	private static final String COLS_ETAPAS = "id:int,id_ruta:int,id_lugar:int,orden:int,visible:Boolean,titulo:String,subtitulo:String,descripcion:String,descripcion_imprimir:String,imagenes:Array,localizacion:String,items_relacionados:Array";
	private static final String COLS_EVENTOS = "id:int,id_tipo_evento:int,categoria:String,color:String,importancia:int,lugares:Array,imagenes:Array,localizacion:String,titulo:String,subtitulo:String,descripcion:String,fecha:String,horario:String,id_sponsor:int,items_relacionados:Array,videos:Array,home_app:int,fechainicio_app:String,fechafin_app:String,infografia:int";
	private static final String COLS_IMAGENES = "id:int,titulo:String,descripcion:String,src_icono:String,src_media:String,src_grande:String";	
	private static final String COLS_ITEMS_REL = "id:int,imagenes:Array,categoria:String,titulo:String,descripcion:String,id_evento:int,id_obra:int";
	private static final String COLS_OBRAS = "id:int,orden:int,titulo:String,lugar:String,coleccion:String,caracteristicas:String,imagen:String,piezas:Array,id_lugar:int,expuesta:int,texto:String,medidas:String,audios:Array,videos:Array,encuadre:String,infografia:int,localizacion:String";
	private static final String COLS_PIEZAS = "id:int,orden:int,titulo:String,texto:String,imagen:String,encuadre:String";
	private static final String COLS_SPONSORS = "id:int,titulo:String,imagenes:Array";
	private static final String COLS_TIPO_EVENTOS = "id:int,titulo:String";
	private static final String COLS_VIDEOS = "id:int,titulo:String,src_video:String";
	private static final String COLS_MIVISITA = "id:int,tipo:int,itemid:int";

	
	/**
	 * Metodo para generar las clausulas "Create Table" a partir de una lista de campos
	 * y segun una sintaxis especifica diseniada para facilitar la escritura
	 * 
	 * Sintaxis pCampos:
	 * <nombrecols> ::= <miembro> | <miembro>,<nombrecol>
	 * <miembro> ::= <nombrecolumna>:<tipocolumna>
	 * 
	 * @param pTabla Nombre de la tabla a crear
	 * @param pCampos Lista de campos y tipo a crear
	 * @return Devuelve una cadena con la orden "Create Table" completa
	 */
	private static String generateCreateTable(String pTabla, String pCampos) {
        // The whole spec is lowercased first, so column names become lowercase too and the type
        // names can be matched as lowercase. Boolean becomes INTEGER and Array becomes TEXT.
        String lista = pCampos.toLowerCase().replace(":int", ":INTEGER").replace(":boolean", ":INTEGER").replace(":string", ":TEXT").replace(":array", ":TEXT");
        String sql = "CREATE TABLE " + pTabla + " (";
        
        String campos[] = lista.split(",");
        for (int i=0; i<campos.length; i++) {
        	String[] pieza = campos[i].split(":"); 
            // pieza[0] ::= nombre del campo     pieza[1] ::= tipo del campo
        	
        	if (pieza[0].equals("id")) {
        		pieza[0] = "_id";
        		pieza[1] = "INTEGER PRIMARY KEY AUTOINCREMENT";
        	}        	        	
    		// The comma goes after every column except the last; for example
    		// "id:int,titulo:String" gives "CREATE TABLE t (_id INTEGER PRIMARY KEY
    		// AUTOINCREMENT,titulo TEXT)".
    		sql += pieza[0] + " " + pieza[1] + (i<campos.length-1 ? "," : ""); 
        }
 	   	
    	sql += ")";
    	return sql;
	}

    
	/**
	 * Written by hand rather than generated. The table name differs in case from TABLE_VARIABLES,
	 * which still matches because SQLite table names are case-insensitive. The value column has no
	 * declared type, so it keeps whatever storage class `setVariable` gives it.
	 */
	private static final String DATABASE_CREATE_VARIABLES = 
		"CREATE TABLE Variables (" +
        "\t_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "\tname TEXT NOT NULL," +
        "\ttype INT," + 
        "\tvalue)";
	
	private static final String DATABASE_NAME = "MGB.db";
    /**
     * `onUpgrade` is empty, so raising this number would call it and change no schema.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = "DBAdapter";
	

    
    private static final String[] FIELD_ID = { "_id" };
    // Fields Naming Convention: FIELD_<TABLE NAME WITHOUT PREFIX>_<FIELD_NAME>
    private static final String FIELD_VAR_NAME = "name";
    private static final String FIELD_VAR_TYPE = "type";
    private static final String FIELD_VAR_VALUE = "value";
    
    /**
     * The application context is kept rather than the caller's, so the helper does not hold on to
     * an activity.
     */
    private final Context context; 
    
    private DatabaseHelper dbHelper;
    /**
     * Null means closed; `open` only asks the helper for a database while this is null.
     */
    private SQLiteDatabase db = null;
    
    
    /** Creates a new instance of DBAdapter */
    public DBAdapter(Context ctx) {
        this.context = ctx.getApplicationContext();
    	dbHelper = new DatabaseHelper(this.context);    	
    }

    /**
     * Shared instance used across the app; `initialize` sets it only once, and later calls with
     * another context are ignored.
     */
    public static DBAdapter me = null;
    
    
    
	public static void initialize(Context ctx) {
		if (me==null) me = new DBAdapter(ctx);
	}
    
    @Override
	protected void finalize() throws Throwable {
    	// `release` is static and closes the shared `me`, whichever instance is being finalized.
    	release();
		super.finalize();
	}

	public static void release() {
		if (me != null) {
			me.close();
			me = null;	
		}
		
	}
	
    /**
     * Static, so it is shared by all instances, while `db` belongs to each instance.
     */
    private static Boolean isInUse = false;
    
    
    /**
     * An open database is reused whatever mode is asked for, and true is returned; false only when
     * the helper throws while opening.
     */
    public boolean open(boolean paraLectura) {
    	try {
	    	if (db == null) {
	            if (paraLectura)  
	            	db = dbHelper.getReadableDatabase();
	            else            	
	            	db = dbHelper.getWritableDatabase();    			
	            isInUse=true;
	    	}
	    	return true;
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    public boolean isOpen() {
    	return isInUse;
    }

    public void close() {
    	// Errors on close are swallowed, so it can be called when already closed, as `fillTable`
    	// does after `StringToTimestamp` has closed.
    	try { dbHelper.close(); } catch (Exception e) {}
    	db = null;
    	isInUse=false;
    }
   
    
    
	
	/**
	 * These helpers read a column by name from the cursor's current row; the cursor must already
	 * be positioned on a row.
	 */
	public static Long getId(Cursor c) {
		return c.getLong( c.getColumnIndex("_id") );
	}

	public static String getStr(Cursor c, String columnName) {
		return c.getString( c.getColumnIndex(columnName) );
	}

	public static int getInt(Cursor c, String columnName) {
		return c.getInt( c.getColumnIndex(columnName) );
	}
	
	public static Long getLong(Cursor c, String columnName) {
		return c.getLong( c.getColumnIndex(columnName) );
	}

	
	public static boolean getBool(Cursor c, String columnName) {
		// Booleans are stored as integers, so any non-zero value reads as true.
		return c.getInt( c.getColumnIndex(columnName) )!=0;
	}

	public static double getDouble(Cursor c, String columnName) {
		return c.getDouble( c.getColumnIndex(columnName) );
	}

    /**
     * Both `execSQL` forms use `db` as it is; the caller must have called `open` first. The cursor
     * form returns null when the query fails.
     */
    public void execSQL(String s) throws SQLException {
    	db.execSQL(s);    	
    }
    
    public Cursor execSQL(String s, String[] params) {
    	Cursor ret = null;
    	try {
    		ret = db.rawQuery(s, params);
    	}
    	catch (SQLException e) {
    		e.printStackTrace();
    	}
    	return ret;
    }

    
    /**
     * Dumps a table to the debug log: a header line of column names, then one line per row in
     * `_id` order with each value read as a string. The database is closed afterwards.
     */
    public void showTable(String tableName) {
        if ( open(true) ) {
	    	myLog("TABLE", "#################################");
	    	myLog("TABLE", "  " + tableName + "  DBversion:" + db.getVersion());
	    	myLog("TABLE", "#################################");
	    	Cursor c = db.query(tableName, null, null, null, null, null, "_id ASC");
	    	if (c != null) {
	    		String o = "# ";
	    		for (int i=0; i<c.getColumnCount(); i++)
	    			o += " " + c.getColumnName(i) + "\t # ";
	    		myLog("TABLE", "" + o);
	    		if (c.getCount()!=0) {
	    			c.moveToFirst();
	    			while (!c.isAfterLast()) {
	    				o = "| ";
	    				for (int i=0; i<c.getColumnCount(); i++)
	    					o += " " + c.getString(i) + "\t | ";
	    				myLog("TABLE", "" + o);
	    				c.moveToNext();
	    			}
	    		}
	    		myLog("TABLE", "#################################");
	    	}
	    	if (c!=null) c.close();
	    	close();
        }
   	}
    
    
    /**
     * Stores a named setting as an upsert. The type code written with the value (0 String, 1
     * Integer, 2 Long, 3 Boolean, 4 Float, 5 Double, 6 byte[]) is what lets `getVariable` read it
     * back as the right Java type.
     */
    public synchronized boolean setVariable(String name, Object value) {
    	boolean ret=true;
    	ContentValues val=new ContentValues();
    	val.put(FIELD_VAR_NAME , name);
    	if (value instanceof String) {
    		val.put(FIELD_VAR_VALUE, (String)value);
    		val.put(FIELD_VAR_TYPE, 0);
    	}
    	else if (value instanceof Integer) {
    		val.put(FIELD_VAR_VALUE, (Integer)value);
    		val.put(FIELD_VAR_TYPE, 1);
    	}
    	else if (value instanceof Long) {
    		val.put(FIELD_VAR_VALUE, (Long)value);
    		val.put(FIELD_VAR_TYPE, 2);
    	}
    	else if (value instanceof Boolean) {
    		val.put(FIELD_VAR_VALUE, (Boolean)value);
    		val.put(FIELD_VAR_TYPE, 3);
    	}
    	else if (value instanceof Float) {
    		val.put(FIELD_VAR_VALUE, (Float)value);
    		val.put(FIELD_VAR_TYPE, 4);
    	}
    	else if (value instanceof Double) {
    		val.put(FIELD_VAR_VALUE, (Double)value);
    		val.put(FIELD_VAR_TYPE, 5);
    	}
    	else if (value instanceof byte[]) {
    		val.put(FIELD_VAR_VALUE, (byte[])value);
    		val.put(FIELD_VAR_TYPE, 6);
    	}
    	// Opened only after the values are built, and closed before returning, so each call is one
    	// open/close cycle.
    	open(false);    	

    	
    	try {
    		// An update that touches no row, or that throws, means the name is not stored yet, so
    		// the row is inserted next; the result is then whether that insert worked.
    		if (db.update(TABLE_VARIABLES, val, FIELD_VAR_NAME + "=?", new String[] { String.valueOf(name) }) <= 0) ret = false;
    	}
    	catch (Exception e) {
    		ret = false;
    	}
    	
    	if (!ret)
    		ret = db.insert(TABLE_VARIABLES, null, val) != -1; 

    	myLog("####", "setVar: " + name + "=" + value + " OK");
    	
    	close();
    	
    	return ret;
    }
    
    public Object getVariable(String name) {
    	return getVariable(name, null);
    }
    
    /**
     * Returns `defaultValue` when the name has no row or its type code is not one of 0 to 6.
     */
    public synchronized Object getVariable(String name, Object defaultValue) {
    	Object ret = defaultValue;    	    		
    	open(true);
		Cursor c = db.query(TABLE_VARIABLES, new String[] { FIELD_VAR_TYPE, FIELD_VAR_VALUE }, 
							FIELD_VAR_NAME + "=?", new String[] { String.valueOf(name) }, null, null, null);
    	if (c != null && c.getCount()!=0) {
    		c.moveToFirst();
    		// Column 0 is the type code and column 1 the value, in the order given in the
    		// projection.
    		switch (c.getInt(0)) {
    		case 0: ret = c.getString(1); break;
    		case 1: ret = c.getInt(1); break;
    		case 2: ret = c.getLong(1); break;
    		// A Boolean put into ContentValues is stored by SQLite as 1 or 0, so comparing with 1
    		// turns it back into a Boolean.
    		case 3: ret = c.getInt(1)==1 ? true : false; break;
    		case 4: ret = c.getFloat(1); break;
    		case 5: ret = c.getDouble(1); break;
    		case 6: ret = c.getBlob(1); break;
    		}
    		myLog("####", "getVar: " + name + "=" + ret + " (" + c.getInt(0) +")");		
    	}
   		if (c != null) c.close();
    	close(); 
    	return ret;
    }
    
    
    public static void myLog(String tag, String msg) {
    	// Logging happens only in debuggable builds; elsewhere this does nothing.
    	if (Compatibility.debuggable) Log.d(tag, msg);
    }


    
    private static class DatabaseHelper extends SQLiteOpenHelper {
    		    	
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not yet exist; it creates every table, all empty,
         * and `fillBD` loads them later.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(generateCreateTable(TABLE_APLICACIONES, COLS_APLICACIONES));
        	db.execSQL(generateCreateTable(TABLE_LUGARES, COLS_LUGARES));
        	db.execSQL(generateCreateTable(TABLE_PLANTAS, COLS_PLANTAS));
        	db.execSQL(generateCreateTable(TABLE_SALAS, COLS_SALAS));
        	db.execSQL(generateCreateTable(TABLE_TERMINALES, COLS_TERMINALES));
        	db.execSQL(generateCreateTable(TABLE_TRAMOS, COLS_TRAMOS));
        	db.execSQL(generateCreateTable(TABLE_ARTISTAS, COLS_ARTISTAS));
        	db.execSQL(generateCreateTable(TABLE_AUDIOS, COLS_AUDIOS));
        	db.execSQL(generateCreateTable(TABLE_ETAPAS, COLS_ETAPAS));
        	db.execSQL(generateCreateTable(TABLE_EVENTOS, COLS_EVENTOS));
        	db.execSQL(generateCreateTable(TABLE_IMAGENES, COLS_IMAGENES));
        	db.execSQL(generateCreateTable(TABLE_ITEMS_REL, COLS_ITEMS_REL));
        	db.execSQL(generateCreateTable(TABLE_OBRAS, COLS_OBRAS));
        	db.execSQL(generateCreateTable(TABLE_PIEZAS, COLS_PIEZAS));
        	db.execSQL(generateCreateTable(TABLE_SPONSORS, COLS_SPONSORS));
        	db.execSQL(generateCreateTable(TABLE_TIPO_EVENTOS, COLS_TIPO_EVENTOS));
        	db.execSQL(generateCreateTable(TABLE_VIDEOS, COLS_VIDEOS));
        	db.execSQL(DATABASE_CREATE_VARIABLES);
        	db.execSQL(generateCreateTable(TABLE_MIVISITA, COLS_MIVISITA));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
    
    
	/**
	 * Loads the content tables from XML. Tables shared by all languages are loaded only while
	 * empty. The per-language tables are also reloaded when the chosen language differs from the
	 * stored one: for example, stored "es" and current "en" sets refresh, and then "en" is saved.
	 */
	public void fillBD() {
		String language = getLanguage();
		// On first run the stored value defaults to "", which never equals a language code, so
		// refresh is true.
		boolean refresh = !language.equals( getVariable(VARIABLE_LANGUAGE,"") ); 
		
		setVariable(VARIABLE_LANGUAGE,language);
		
		String path = CustomActivity.assetPath + "commonTables";
		fillTable(TABLE_APLICACIONES, path, false);
		fillTable(TABLE_LUGARES, path, false);
		fillTable(TABLE_PLANTAS, path, false);
		fillTable(TABLE_SALAS, path, false);
		fillTable(TABLE_TERMINALES, path, false);
		fillTable(TABLE_TRAMOS, path, false);
		
		path = CustomActivity.assetPath + "databases/" + language;
		fillTable(TABLE_ARTISTAS, path, refresh);
		fillTable(TABLE_AUDIOS, path, refresh);
		fillTable(TABLE_ETAPAS, path, refresh);
		fillTable(TABLE_EVENTOS, path, refresh);
		fillTable(TABLE_IMAGENES, path, refresh);
		fillTable(TABLE_ITEMS_REL, path, refresh);
		fillTable(TABLE_OBRAS, path, refresh);
		fillTable(TABLE_PIEZAS, path, refresh);
		fillTable(TABLE_SPONSORS, path, refresh);
		fillTable(TABLE_TIPO_EVENTOS, path, refresh);
		fillTable(TABLE_VIDEOS, path, refresh);
	}

	/**
	 * Loads one table from `<pathToXML>/<tableName>.xml` when the table is empty or `force` is
	 * set. Otherwise it only checks and returns. Each call opens and closes the database on its
	 * own.
	 */
	public synchronized void fillTable(String tableName, String pathToXML, boolean force) {
		if ( !open(false) ) return;
		// A limit of "1" is enough to tell whether the table has any row.
		Cursor c = db.query(tableName, null, null, null, null, null, null, "1");
		boolean isEmpty = (c.getCount() <= 0) || force;
		c.close();
		if (!isEmpty) {
			close();
			return;
		}
		
		// The table's real column names are collected as "|a|b|c|" so an XML field can be checked
		// with one `indexOf` of "|name|"; the bars at both ends stop part of a name from matching.
		Cursor info = db.rawQuery("pragma table_info (" + tableName + ")", null);
		String fields="|";
		info.moveToFirst();
		for (int i=0; i<info.getCount(); i++) {
			fields += getStr(info, "name") + "|";
			info.moveToNext();
		}
		info.close();
		
		// Existing rows are removed before parsing, so a forced reload replaces the table.
		db.delete(tableName, "", new String[] {});
		
		
		Document doc = null;
    	try { 
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    		// This local `db` hides the database field only inside this try block.
    		DocumentBuilder db = dbf.newDocumentBuilder();
    		doc = db.parse(new File(pathToXML + "/" + tableName + ".xml" ));    		    		
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		close();
    		return;
    	}

		// Genera un INSERT por cada fila del XML
		try { 
			NodeList rows = null;
			int numRows = 0;
			// Row elements may be spelled either way; the first spelling that finds rows is used,
			// and with neither the table is left empty.
			for (String tag : new String[] { "DBRow", "DBROW" }) {
				rows = doc.getDocumentElement().getElementsByTagName(tag);
				numRows = rows.getLength();
				if (numRows > 0) break;
				rows = null;
			}
			
			if (rows == null) { close(); return; }
			myLog(TAG, pathToXML + " " + tableName + " rows:" + numRows);
			
			for (int row=0; row<numRows; row++) {
				boolean ocultar = false;
				String sqlCampos = "";
				String sqlValores = "";

				NodeList columns = rows.item(row).getChildNodes();
				int numColumns = columns.getLength();
								
				for (int col=0; col<numColumns; col++) {
					Node col1 = columns.item(col);
					String nombrecampo = col1.getNodeName();
					
					if (nombrecampo !=null && nombrecampo.length() >  0) {
						// An `ocultar` child with text 1 marks the row as hidden; it is never
						// stored as a column.
						if (nombrecampo.equals("ocultar")) {
							ocultar = obtenerTexto(col1).trim().equals("1");
						}
						else {																	
							// DOM text and comment nodes have names starting with '#', such as
							// "#text", so skipping them keeps only element children.
							if (nombrecampo.charAt(0) != '#') {
								if ("id".equals(nombrecampo)) nombrecampo = "_id";
								String valor = obtenerTexto(col1);
								// Quotes are doubled because the value goes into the SQL text
								// inside single quotes; for example O'Neil becomes 'O''Neil'.
								valor = valor.replace("'", "''");

								// XML fields with no matching table column are dropped.
								if (fields.indexOf("|" + nombrecampo + "|")>=0) {
									sqlCampos += "," + nombrecampo;
									sqlValores += ",'" + valor + "'";
								}
							}
						}
					}
				}

				if (!ocultar) {
					try {
						// Both lists begin with a comma, which `substring(1)` removes. A row with
						// no matching field leaves them empty, so `substring` throws and the row
						// is skipped by the catch below.
						db.execSQL("INSERT INTO " + tableName + " (" + sqlCampos.substring(1) + ") VALUES (" + sqlValores.substring(1) +")");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}

			// Event start and end dates come from XML as text and are turned into epoch
			// milliseconds after all rows are in.
			if (tableName.equals(TABLE_EVENTOS)) {
				StringToTimestamp(tableName);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		close();
	}
	
	/**
	 * Rewrites each event's `fechainicio_app` and `fechafin_app` text as a timestamp. It runs
	 * inside `fillTable`, so `open` finds the database already open, and the `close` at its end
	 * closes it for the caller too.
	 */
	private void StringToTimestamp(String tablename) {
		if ( !open(false) ) return;
		Cursor c = db.query(tablename, new String[] { "_id", "fechainicio_app", "fechafin_app" }, 
				null, null, null, null, null);
		ContentValues args = new ContentValues();
		
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				args.clear();
				String fechainicio_app = getStr(c, "fechainicio_app");
				String fechafin_app = getStr(c, "fechafin_app");
				
				if (fechainicio_app != null) args.put("fechainicio_app", string2ts(fechainicio_app));
				if (fechafin_app != null) args.put("fechafin_app", string2ts(fechafin_app));
				
				// Rows whose two dates are both null are left unchanged.
				if (fechainicio_app != null || fechafin_app != null) {
					db.update(tablename, args, "_id=" + getId(c), null );
				}
				
				c.moveToNext();
			}
			c.close();
		}
		
	
		close();

	}
	
	private long string2ts(String cad) {
		long ret = 0;
		try {
			// Parsed with a US locale so that English day and month names are read the same on any
			// device locale. Text that does not parse gives 0.
			SimpleDateFormat format = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy",java.util.Locale.US);
			ret = format.parse(cad).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Joins the values of all child nodes, which puts back together text that the parser split
	 * into several nodes.
	 */
	private String obtenerTexto(Node datos) {
		StringBuilder valor = new StringBuilder();
		NodeList pedazos = datos.getChildNodes();
		for (int k=0; k<pedazos.getLength(); k++) {
			valor.append( pedazos.item(k).getNodeValue()  );
	    }
		return valor.toString();
	}

	/**
	 * Chooses the content language: the device language's first two letters, falling back to "en"
	 * when it is empty or not in the list of offered languages. The list comes from languages.txt
	 * when present, otherwise "es;en;fr;".
	 */
	public String getLanguage() {
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("")) lang = "en";
		lang = lang.substring(0, 2);

		String idiomas;
		if (new File(CustomActivity.assetPath + "languages.txt").exists()) {
			// A ";" is added so the last entry also ends in ";". After newlines are removed,
			// "es;\nen" becomes "es;en;".
			idiomas = FileUtils.readStringFile(CustomActivity.assetPath + "languages.txt") + ";";
		} 
		else {
			idiomas = "es;en;fr;";
		}

		idiomas = idiomas.replaceAll("\\n", "");
			
		// Looking for "fr;" rather than "fr" stops a code from matching inside a longer entry;
		// with "es;en;" a device set to fr gets "en".
		if (idiomas.indexOf(lang + ";") == -1) lang = "en";
		
		return lang;
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// FUNCIONES RELACIONADAS CON VISTAS

	public synchronized Cursor Inicio_getEvents() {
		Cursor ret = null;
		if ( open(false) ) {
			ret = db.query(TABLE_EVENTOS, null, "home_app=1", null, null, null, "importancia DESC");
		}
		return ret;
	}
	
	/**
	 * `where` and `order` go straight into the query. The result is null when the database cannot
	 * be opened or the query throws.
	 */
	public JSONArray getRowsByWhere(String tableName, String where, String order) {
		JSONArray ret = null;
		if ( open(false) ) {
			try {
				Cursor c = db.query(tableName, null, where, null, null, null, order);
				if (c != null) c.moveToFirst();
				ret = convertCursorToJSON(c);
				c.close();
			}
			catch (Exception e) {}
			close();
		}
		return ret;
	}
	
	/**
	 * Returns the row with that `_id` as a JSON object, or an empty object when no row matches.
	 */
	public synchronized JSONObject getRowByID(String tableName, int idRow) {
		JSONObject ret = null;
		if ( open(false) ) {
			try {
				Cursor c = db.query(tableName, null, "_id=" + idRow, null, null, null, null);
				if (c != null) c.moveToFirst();
				ret = convertCursorRowToJSON(c);
				c.close();
			}
			catch (Exception e) {}
			close();
		}
		return ret;
	}
	
	/**
	 * Walks every row from the first, whatever the cursor's current position, and each row becomes
	 * one object; an empty or null cursor gives an empty array.
	 */
	public synchronized JSONArray convertCursorToJSON(Cursor c) {
		JSONArray ret = new JSONArray();
		if (c!=null && c.getCount()!=0 && !c.isAfterLast()) {
			try {
				c.moveToFirst();
				while (c != null && !c.isAfterLast()) {
					ret.put(convertCursorRowToJSON(c));
					c.moveToNext();
				}
			}
			catch (Exception e) {}
				
		}
		return ret;
	}
	
	/**
	 * Only the current row is read. Every value is taken as a string, and a null column leaves out
	 * its key, since putting null in a JSONObject removes the mapping.
	 */
	public synchronized JSONObject convertCursorRowToJSON(Cursor c) {
		JSONObject ret = new JSONObject();
		
		if (c!=null && c.getCount()!=0 && !c.isAfterLast()) {
			try {
				for (int i=0; i<c.getColumnCount(); i++) {
					ret.put(c.getColumnName(i), c.getString(i));
				}
			}
			catch (Exception e) {}
		}
		
		return ret;
	}

	
	/**
	 * Returns the new row id, or -1 when the insert fails or the database cannot be opened.
	 */
	public synchronized long addToMiVisita(int tipo, int itemid) {
		long ret = -1;
		if ( open(false) ) {
			ContentValues val = new ContentValues();
			val.put("tipo", tipo);
			val.put("itemid", itemid);
			ret = db.insert(TABLE_MIVISITA, null, val);
			close();
		}
		return ret;
		
	}
	
	/**
	 * True only when at least one row with that id was deleted.
	 */
	public synchronized boolean delMiVisita(long rowId) {
		boolean ret = false;
		if ( open(false) ) {
			int rows = db.delete(TABLE_MIVISITA, "_id=" + rowId, null);
			close();
			if (rows>0) ret = true;
		}

		return ret;
	}
	
	/**
	 * An item is identified by its type and item id together; the same itemid with another tipo
	 * counts as a different entry.
	 */
	public synchronized boolean existsInMiVisita(int tipo, int itemid) {
		boolean ret = false;
		if ( open(true) ) {
			Cursor c = db.query(TABLE_MIVISITA, FIELD_ID, "tipo=" + tipo + " AND itemid=" + itemid, null, null, null, null);
			if (c.getCount() > 0) ret = true;
			c.close();
			close();
		}
		return ret;
		
	}
	
	/**
	 * False when the database cannot be opened, so a failed open does not read as an empty list.
	 */
	public synchronized boolean isEmptyMiVisita() {
		boolean ret = false;
		if ( open(true) )  {
			Cursor c = db.query(TABLE_MIVISITA, FIELD_ID, null, null, null, null, null);
			if (c.getCount() == 0) ret = true;
			c.close();
			close();
		}
		return ret;
		
	}
	
	/**
	 * Finds the works before and after `idObra` in one of two catalog orders and wraps at the
	 * ends. With order ids [4,7,9], 4 gives {9,7} and 9 gives {7,4}. If the id is not listed, or
	 * the query fails, the result stays {-1,-1}.
	 */
	public synchronized int[] getPrevNextObra(int idObra, int order) {
		int [] ret = {-1, -1};
		if ( open(true) ) {
			// Index 0 orders works by artist name then title. It joins each work to the artist
			// whose comma-separated `obras` list holds its id, whether the id is the only entry or
			// at the start, middle or end. Index 1 orders works by a prefix of `lugar`.
			String[] sqlCatalog = {
					"SELECT o._id AS oid FROM artistas, obras AS o WHERE obras=oid OR obras LIKE oid||',%' OR obras LIKE '%,'||oid||',%' OR obras LIKE '%,'||oid ORDER BY nombre ASC, titulo ASC",
					"SELECT _id AS oid FROM obras ORDER BY substr(lugar,0,5) ASC" };
			Cursor c = db.rawQuery(sqlCatalog[order], null);
			int lastObra = -1;
			try {
				c.moveToFirst();
				// The first id is kept so the last work can wrap round to it as "next".
				int firstObra = getInt(c, "oid");
				while ( !c.isAfterLast() ) {
					if ( getInt(c, "oid") == idObra ) {
						if ( c.isLast() ) {
							ret[1] = firstObra;
						} else {
							c.moveToNext();
							ret[1] = getInt(c, "oid");
						}
						// No earlier id means the match is first, so "previous" wraps to the last
						// row.
						if (lastObra == -1) { 
							c.moveToLast();
							ret[0] = getInt(c, "oid");
						} else {
							ret[0] = lastObra;
						}
						break;
					}
					lastObra = getInt(c, "oid");
					c.moveToNext();
				}
			} catch (Exception e) {}
			if (c!=null) c.close();
			close();
		}		
		return ret;
	}

	
}
