package com.bramero.olivacardusers.model;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Every persisted model must be listed here and the config file regenerated after any
	 * annotation change, otherwise DatabaseHelper loads a stale schema.
	 */
	private static final Class<?>[] classes = new Class[]{Merchant.class, UserInfo.class, Address.class, Community.class};
	
	/**Writes the ORMLite config file loaded by DatabaseHelper, so the annotations are not processed at runtime
	 * @throws IOException 
	 * @throws SQLException */
	public static void main(String[] args) throws SQLException, IOException {
		
		writeConfigFile(new File("src/main/res/raw/ormlite_config.txt"), classes);
		
	}
	
	
	
}
