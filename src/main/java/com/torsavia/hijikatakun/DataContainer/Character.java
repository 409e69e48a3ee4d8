/*
 * A BaseData row for a character; setDbRow reads info from column 8, then publish_status from
 * column 9.
 */
package com.torsavia.hijikatakun.DataContainer;

import android.database.Cursor;

public class Character extends BaseData {

	public String info;

	public String getInfo(){
		return this.info;
	}

    @Override
    public void setDbRow(Cursor cursor){
        super.setDbRow(cursor);
        this.info = cursor.getString(8);
        this.publish_status = cursor.getString(9);
    }
}
