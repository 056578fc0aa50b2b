/*
 * Opens the SQLite database file at the relative path dbs/xwf.db, drops and recreates the books
 * table, and inserts 10000 rows inside one explicit transaction. It then prints the elapsed
 * milliseconds, and prints any SQLException's stack trace.
 */
package cms.tmx.jxb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class Test {
	public static void main(String[] args){
		Connection conn = null;
		
		try {
			conn = DriverManager.getConnection("jdbc:sqlite:dbs/xwf.db");
			Statement state = conn.createStatement();
			// Opening a transaction here means every insert becomes durable only at the single
			// commit below.
			state.execute("begin;");
			state.executeUpdate("drop table if exists books");
			state.executeUpdate("create table " + "books" + "(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"name VARCHAR(255)," +
					"author VARCHAR(100)" +
					")");
			
			long starttime = System.currentTimeMillis();
			// Each row's name is "hello" plus the index (hello0 through hello9999), and every
			// author is "world".
			for(int i = 0; i < 10000; i++){
				state.executeUpdate(
					"insert into " + "books" + " (name,author) values " +
						("('hello" + i + "','world')")
					);
					System.err.println(i);
			}
			state.execute("commit;");
			
			// The measured time covers the inserts, the per-row printing and the commit.
			System.err.println((System.currentTimeMillis() - starttime) + "===============");
			
			state.close();
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
