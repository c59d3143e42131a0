/*
 * Wraps a JDBC connection obtained through DBConnection so callers can run parameterized
 * statements without handling PreparedStatement directly. Parameters are buffered in a Vector of
 * rows, and each row is a Vector of values indexed from zero. The scalar setParam overloads write
 * into row 0, while setRowParam appends whole string rows. update and spupdate prepare the given
 * SQL, bind each buffered row in turn through setParameters and execute it, summing the update
 * counts, then clear the buffer and close the statement. setParameters also records a copy of the
 * SQL with the values substituted, which getQueryList exposes.
 */
package com.renmeno.ebxml.trp.rm.dbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * SQLManager.java
 * Statement를 쉽게 사용하도록 조금 감싸고 (Wrapper), 몇가지 유틸리티 메소드를 추가한 클래스.
 */
public class SQLManager {

   /**
    * Constructor
    */
   public SQLManager() {
       // Both buffers start empty rather than null, so update can call param.size() right away.
       param = new Vector();
       query = "";
   }
   
   /**
    * Rows of bound values; element 0 is the row the scalar setters fill, and each element is
    * executed once by update or spupdate.
    */
   private Vector param = null;   
   private String query = null;
   private Connection conn = null;
   /**
    * Remembered by connect(String) so that a later connect() reconnects to the same pooled source
    * instead of the default one.
    */
   private String dataSource = null;   // database connection pooling
   /**
    * Manages the underlying connection; conn is taken from it after each successful connect.
    */
   private DBConnection DBconn = new DBConnection();
   /**
    * Accumulates one logged SQL string per bound row across all calls; neither reset nor close
    * clears it.
    */
   private ArrayList queryList = new ArrayList();
   
   /**
    * DB서비스에 접속한다.
    */
   public void connect() throws Exception {
       try {
           // A null or empty name falls back to DBConnection's default connect().
           if (dataSource != null && !dataSource.equals(""))
                 DBconn.connect(dataSource);
           else
              DBconn.connect();
       } catch (Exception e) {
           e.printStackTrace();
           // Any failure is rewrapped as SQLException carrying only the original's toString text,
           // and conn is left unchanged.
           throw new SQLException(e.toString());
       }
       conn = DBconn.getConnection();
   }
   

   /**
    * We need db connection pooling.
    * For db connection pooling, we added the following method.
    * @param dbDataSourceName DataSource's name
    * @throws Exception
    */
   public void connect(String dbDataSourceName) throws Exception {
       try {
           // Stored before the attempt, so the name is kept even if connecting fails.
           dataSource = dbDataSourceName;
           DBconn.connect(dbDataSourceName);
       } catch (Exception e) {
           throw new SQLException(e.toString());
       }
       conn = DBconn.getConnection();
   }
   
   /*
    * for database conectionpooling
    */
   public void setConnection(Connection conn) {
       // Replaces the connection used by all later calls; close() also closes this connection if
       // it is still open.
       this.conn = conn;
   }
   
   public Connection getConnection() {
       return conn;
   }
   
   /**
    * DB 연결을 닫고 Query, Param을 초기화한다.
    */
   public void close() throws Exception {
     try {
         DBconn.close();
         // Closed separately after DBconn.close(), guarded by isClosed, so a connection supplied
         // through setConnection is released too.
         if( conn != null && !conn.isClosed() ) conn.close();
         conn = null;
         // Clears the query and parameters; queryList is kept.
         reset();
     } catch(Exception e) {
       e.printStackTrace();
       throw e;
     }
   }
   
   
   /**
    * Commit
    */
   public void commit() throws Exception {
       try {
           // Requires a connection; with conn null this throws NullPointerException.
           conn.commit();
       } catch (Exception e) {
           throw e;
       }
   }
   
   
   /**
    * rollback
    */
   public void rollback() throws Exception {
       try{
           conn.rollback();
       } catch (Exception e) {
           throw e;
       }
   }    
   /*****************************************************************************
   * Parameter를 String Array로 받아들일 때의 메소드들이다.
   *****************************************************************************/   
   public void setRowParam(int index, String[] arg) {
       // Copies the array into a new row and appends it after any existing rows, so two calls with
       // {"a","b"} and {"c","d"} make update run its statement twice.
       int len = arg.length;
       Vector row = new Vector();
       row.setSize(len);
       for(int i=0; i<len; i++) row.setElementAt(arg[i], i);
       
       if (param == null) param = new Vector();
       param.addElement(row);
   }
   
   
   /*****************************************************************************
   * Parameter를 Scalar 형식으로 받아들일 때의 메소드들이다.
   *****************************************************************************/   
   /**
    * 해당 Row에 값을 세팅한다.
    */
   private void setRow(Object arg, int iParam) {
       // Ensures the buffer has at least one slot so that element 0 exists; the slot holds null
       // until a row is stored in it below.
       if (param == null) {
           param = new Vector();
           param.setSize(1);
       }
       else {
          int paramLen = param.size(); 
          if (paramLen == 0) {
        	  param.setSize(1);
          }
       }
       
       // Row 0 is shared with setRowParam: if a string row was appended first, the scalar setters
       // overwrite or extend that same row.
       Vector row = (Vector) param.elementAt(0);
       if (row == null) row = new Vector();
       
       int len = row.size();
       
       // Grows the row so that iParam is a valid index and leaves any skipped positions null;
       // setting index 3 on an empty row gives size 4 with positions 0 to 2 null, and
       // setParameters later rejects those nulls.
       if (len < iParam+1){
    	  row.setSize(iParam+1);
       }
       len = row.size();
       row.setElementAt(arg, iParam);
       
       // Written back because a freshly created row is not yet stored in the buffer.
       param.setElementAt(row, 0);
   }
   
   
   /**
    * 해당 Index Position에 있는 Object를 되돌린다.
    */
   private Object getRow(int iParam) {
       // Returns null when iParam lies beyond row 0, but an empty buffer still throws from
       // elementAt(0).
       Object retObj = null;
       if (param != null) {
       	   Vector row = (Vector) param.elementAt(0);
           if (row != null) {
              if (iParam < row.size()) retObj = row.elementAt(iParam);
           }
       }
       return retObj;
   }
   
   
   /**
    * String 타입으로 Operand를 지정한다.
    */
   public void setParam(int iParam, String sParam) {
       // Indices are zero-based here; setParameters binds index n to JDBC placeholder n+1.
       setRow(sParam, iParam);
   }

   
   /**
    * String 타입을 되돌린다.
    */
   public String getParamString(int iParam) {
       return ((String) getRow(iParam));
   }
   
   
   /**
    * Integer 타입으로 Operand를 지정한다.
    */
   public void setParam(int iParam, int iParam2) {
       setRow(new Integer(iParam2), iParam);
   }
   
   
   /**
    * Integer 타입을 되돌린다.
    */
   public int getParamInt(int iParam) {
       // The position must hold an Integer: an unset position gives NullPointerException, and a
       // value of another type gives ClassCastException.
       Integer iTemp = (Integer) getRow(iParam);
       return  iTemp.intValue();
   }
   

   /**
    * boolean 타입으로 Operand를 지정한다.
    */
   public void setParam(int iParam, boolean bParam) {
       setRow(new Boolean(bParam), iParam);
   }
   
    
   /**
    * boolean 타입을 되돌린다.
    */
   public boolean getParamBoolean(int iParam) {
       Boolean bTemp = (Boolean) getRow(iParam);
       return bTemp.booleanValue();
   }
    
    
   /**
    * Date 타입으로 Operand를 지정한다.
    */
   public void setParam(int iParam, Date dParam) {
       setRow(dParam, iParam);
   }

   
   /**
    * Date 타입을 되돌린다.
    */
   public Date getParamDate(int iParam) {
       return ((Date) getRow(iParam));
   }
   
   
   /**
    * double 타입으로 Operand를 지정한다.
    */
   public void setParam(int iParam, double dParam) {
       setRow(new Double(dParam), iParam);
   }
   
   
   /**
    * double 타입을 되돌린다.
    */
   public double getParamDouble(int iParam) {
       Double dTemp = (Double) getRow(iParam);
       return dTemp.doubleValue() ;
   }
    
   
   /**
    * float 타입으로 Operand를 지정한다.
    */
   public void setParam(int iParam, float fParam) {
       setRow(new Float(fParam), iParam);
   }
   
   
   /**
    * float 타입을 되돌린다.
    */
   public float getParamFloat(int iParam) {
       Float fTemp = (Float) getRow(iParam);
       return fTemp.floatValue() ;
   }
    
   
   /**
    * long 타입으로 Operand를 지정한다.
    */
   public void setParam(int iParam, long lParam) {
       setRow(new Long(lParam), iParam);
   }

   
   /**
    * long 타입을 되돌린다.
    */
   public long getParamLong(int iParam) {
       Long lTemp = (Long) getRow(iParam);
       return lTemp.longValue() ;
   }
   

   /*****************************************************************************
   * Private Method
   *****************************************************************************/   
   /**
    * 주어진 Query 결과의 전체 Row 수(count(*))를 되돌린다.
    */
   private int getTotalCount(String query) {
       //query에서 "FROM" 케이워드의 시작 위치를 찾아낸다,
       query = query.toUpperCase();
       int idx = query.indexOf("FROM");
       String query2 = query.substring(idx);
    
       // Wraps the whole uppercased query as a derived table, so "select a from t where b=?"
       // becomes "SELECT count(*) FROM ( SELECT A FROM T WHERE B=? ) as bizwaretemp_".
       query = "SELECT ".concat("count(*) FROM ( ").concat(query).concat(" ) as bizwaretemp_");
  
	   PreparedStatement pstmt = null;
	   ResultSet rs = null;
	   int ret = 0;
	   try {
         pstmt = conn.prepareStatement(query);
         // The wrapper adds no placeholders, so the count matches the inner query, and only row
         // 0's values are bound.
         int numQuestion = howManyCharInStr(query, '?');
         Vector row = null;
         
       // First, set Parameters into PreparedStatement object
         if (param.size() > 0) {
         	row = (Vector) param.elementAt(0);
         	if (row != null) pstmt = setParameters(pstmt, numQuestion, row, query);
         }
         rs = pstmt.executeQuery();
         // An aggregate count returns exactly one row, so a single next() is enough.
         rs.next();
         ret = rs.getInt(1); //결과는 1개의 int형이므로
      }
	   catch (SQLException sqle) {
	   	  // The error is printed and 0 is returned, so a zero count can also mean failure.
	   	  sqle.printStackTrace();
      }  
      finally {
         try {
            if ( rs != null ) rs.close();
            if ( pstmt != null ) pstmt.close();         	
         } catch (Exception e) {}
      }
      return ret;
   }
 
   
   /*****************************************************************************
   * 해당 쿼리를 이용하여 해당 테이블을 업데이트한다.
   * Update, Delete, Insert, 리턴값이 없는 프로시져도 잘 수행된다.
   *****************************************************************************/   
   public int update() throws ArrayIndexOutOfBoundsException, SQLException, Exception  {
      return update(query);
   }
   public int update(String query, String DataSource) throws ArrayIndexOutOfBoundsException, SQLException, Exception  {
      try{
         connect(DataSource);
      }catch(Exception e){
      	throw new SQLException(e.getMessage());
      }
      return update(query);
   }
   
   public int update(String query) throws ArrayIndexOutOfBoundsException, SQLException, Exception {
      PreparedStatement pstmt = null;      
      // A missing or closed connection is replaced by one from the pooled data source named by the
      // db.dataSource.name property, not by the default connection.
      if (conn==null || conn.isClosed()) {
      	if (conn != null) conn = null;
         try {
         	PropertyManager pm = PropertyManager.getPropertyInstance();
         	String dataSourceName = pm.getProperty("db.dataSource.name");
            connect(dataSourceName);
         } catch (Exception e) {
         	throw new SQLException(e.getMessage());
         }                 
      }
 
      pstmt = conn.prepareStatement(query);
      // The number of '?' characters decides how many values setParameters reads from each row; a
      // row shorter than that raises ArrayIndexOutOfBoundsException.
      int numQuestion = howManyCharInStr(query, '?');
      int size = param.size();
   
      int resultSum = 0;
      Vector row = null;
      int i = 0;
      // Each row re-binds the same statement and runs it once, and i advances only on success;
      // three rows that each update 2 records return 6.
      while (i<size) {
         // A null row stops the loop and leaves later rows unexecuted; the buffer is still cleared
         // at the end.
         row = (Vector) param.elementAt(i);
         // Query 작성 규칙이 잘못되었거나, Parameter 설정 if문의 조건절이 잘못되었을 경우 처리 방안 강구함
         if (row == null) break; 
         
         // Parameter들을 다 set한다.
         try {
            pstmt = setParameters(pstmt, numQuestion, row, query);
         } catch(SQLException sqle) {
            // On a binding failure the buffer and the statement are discarded before rethrowing,
            // so a retry must set its parameters again.
            param.clear(); // query 실패 시 parameter 초기화 시켜야 함
            pstmt.close(); // query 실패 시 prepared statement 닫음
            throw sqle;
         }
         
         int result = 0;
         try {
            result = pstmt.executeUpdate();
            resultSum += result;
            ++i;
         } catch(SQLException sqle) {
            sqle.printStackTrace();
            
            param.clear(); // query 실패 시 parameter 초기화 시켜야 함
            pstmt.close(); // query 실패 시 prepared statement 닫음
            sqle.printStackTrace();
            
            throw sqle;
         }
      } // end of while statement
      
      // 파라미터가 없을 때는 쿼리를 한 번만 실행한다.
      if (size==0){
         try 
         {
            resultSum = pstmt.executeUpdate();
         } catch(SQLException sqle){
            sqle.printStackTrace();
            throw sqle;
         }
         finally{
            try{
               if (pstmt!=null) pstmt.close();
            }catch(SQLException sqle){
               sqle.printStackTrace();
            }
   
         }
      }
   
      try
      {
        // Empties the buffer in place, so values set before this call are not reused by the next
        // one.
        param.clear();
        if (pstmt!=null) pstmt.close();
      }catch(SQLException sqle){
        sqle.printStackTrace();
      }
      
      // Sum of the update counts over all rows, or the single count when no parameters were set.
      return resultSum;
   }

   /*****************************************************************************
   * 해당 쿼리를 이용하여 해당 프로시져를 수행한다.
   *****************************************************************************/   
   public int spupdate() throws ArrayIndexOutOfBoundsException, SQLException, Exception  {
      return spupdate(query);
   }
   
   public int spupdate(String query, String DataSource) throws ArrayIndexOutOfBoundsException, SQLException, Exception  {
      try        {
         connect(DataSource);
      }catch(Exception e){
         throw new SQLException(e.getMessage());
      }
      return spupdate(query);
   }
   
   public int spupdate(String query)
    throws ArrayIndexOutOfBoundsException, SQLException, Exception
   {
      CallableStatement cstmt = null;
      // Unlike update, only a null connection triggers reconnecting, and it goes through
      // connect(), which uses the remembered dataSource if one is set.
      if (conn==null) 
      {  try {
         connect();
        } catch (Exception e) {
         throw new SQLException(e.getMessage());
        }
      }
   
      // prepareCall expects JDBC call syntax such as {call proc(?, ?)}; the same per-row loop as
      // in update follows.
      cstmt = conn.prepareCall(query);
      int numQuestion = howManyCharInStr(query, '?');
      int size = param.size();
   
      int resultSum = 0;
      Vector row = null;
      int i = 0;
      while (i<size) {
        row = (Vector) param.elementAt(i);
        // Query 작성 규칙이 잘못되었거나, Parameter 설정 if문의 조건절이 잘못되었을 경우 처리 방안 강구함
        if (row == null) break;
   
        // Parameter들을 다 set한다.
        try {
           // CallableStatement extends PreparedStatement, and setParameters returns the statement
           // it was given, so the cast holds.
           cstmt = (CallableStatement) setParameters(cstmt, numQuestion, row, query);
        } catch(SQLException sqle) {
           param.clear(); // query 실패 시 parameter 초기화 시켜야 함
           cstmt.close(); // query 실패 시 callable statement 닫음
           throw sqle;
        }
        int result = 0;
        try {
           result = cstmt.executeUpdate();
           resultSum += result;
           ++i;
        } catch(SQLException sqle) {
           param.clear(); // query 실패 시 parameter 초기화 시켜야 함
           cstmt.close(); // query 실패 시 callable statement 닫음
           sqle.printStackTrace();
           
           throw sqle;
        }
      }// end of while statement
   
      if (size==0){
         try 
         {
            resultSum = cstmt.executeUpdate();
         } catch(SQLException sqle){
            sqle.printStackTrace();
            throw sqle;
         }
         finally{
            try{
               if (cstmt!=null) cstmt.close();
            }catch(SQLException sqle){
               sqle.printStackTrace();
            }
         }
      }   
      // Parameters are cleared after every run, as in update().
      try
      {
        param.clear();
        if (cstmt!=null) cstmt.close();
      }catch(SQLException sqle){
        sqle.printStackTrace();
      }
      
      return resultSum;
   }   

   
   
   /*****************************************************************************
   * 프로시저가 OUT 변수를 가지고 있을 때의 처리
   *****************************************************************************/   
    /**
    * 프로시저에서 받아와야할 Parameter들을 CallableStatement에 register한다.
   */
   private void registerOutParameters(CallableStatement cstmt, int[] outIndices, Vector row) throws SQLException {
       // outIndices are zero-based positions in row. Each one is registered at position+1 with the
       // SQL type of the placeholder value stored there, and positions whose value maps to 0 are
       // skipped.
       if (outIndices != null) {
           int outCount = outIndices.length;
           int sqlType = 0;
           try {
               for (int i=0; i<outCount; i++) {
                   sqlType = getSQLType(row.elementAt(outIndices[i]));
                   if (sqlType != 0) cstmt.registerOutParameter(outIndices[i]+1, sqlType);
               }
           } catch(SQLException sqle){
               sqle.printStackTrace();
               throw sqle;
           }
       }
   }

   
   /**
    * OUT Parameter에 대한 값을 CallableStatemenet에서 얻어서 row에 해당 Object를 갱신해준다.
    */
   private Object[] getOutParameters(CallableStatement cstmt, int[] outIndices, Vector row) throws SQLException {
       Object[] outParameters = null;
       if (outIndices != null) {
           int outCount = outIndices.length;
           outParameters = new Object[outCount];
           
           Object paramObj = null;
           int outIndex = 0;
           try {
               for(int i = 0; i < outCount; i++) {
                   outIndex = outIndices[i];
                   // Positions at or beyond the row size are skipped and leave null in the result
                   // array.
                   if (outIndices[i] < row.size()) {
                       paramObj = row.elementAt(outIndex);
                       // The Java type of the placeholder chooses the getter; an Integer at
                       // position 2 is read with getInt(3).
                       if (paramObj instanceof Integer) outParameters[i] = new Integer( cstmt.getInt(outIndex+1) );
                       else if (paramObj instanceof String) outParameters[i] = cstmt.getString(outIndex+1);
                       else if (paramObj instanceof Boolean) outParameters[i] = new Boolean( cstmt.getBoolean(outIndex+1) );
                       else if (paramObj instanceof Double) outParameters[i] = new Double( cstmt.getDouble(outIndex+1) );
                       else if (paramObj instanceof Float) outParameters[i] = new Float( cstmt.getFloat(outIndex+1) );
                       else if (paramObj instanceof Long) outParameters[i] = new Long( cstmt.getLong(outIndex+1) );
                       else if (paramObj instanceof Date) outParameters[i] = cstmt.getDate(outIndex+1);
                       else outParameters[i] = null;
                       // The value read replaces the placeholder in row, so the buffer then holds
                       // the procedure's output instead of its input.
                       row.setElementAt(outParameters[i], outIndices[i]);
                   }
               }
           } catch(SQLException sqle) {
               sqle.printStackTrace();
               throw sqle;
           }
       }
       
       return outParameters;
   }

   
   /**
    * Parameter에 대한 java.sql.Types 타입을 되돌린다.
   */
   private int getSQLType(Object obj) {
       int retInt;
       // Boolean maps to BIT; any other type, including null, gives 0, which registerOutParameters
       // treats as nothing to register.
       if (obj instanceof Integer ) retInt =  java.sql.Types.INTEGER;
       else if (obj instanceof String ) retInt =  java.sql.Types.VARCHAR;
       else if (obj instanceof Boolean ) retInt =  java.sql.Types.BIT;
       else if (obj instanceof Double ) retInt =  java.sql.Types.DOUBLE;
       else if (obj instanceof Float ) retInt =  java.sql.Types.FLOAT;
       else if (obj instanceof Long ) retInt =  java.sql.Types.BIGINT;
       else if (obj instanceof Date ) retInt =  java.sql.Types.DATE;
       else retInt =  0;
       
       return retInt;
   }
   
   
   /*****************************************************************************
   * 기타 메소드
   *****************************************************************************/   
   public String getQuery() {
      return query;
   }
   
   public int getParamCount() {
      // Counts the positions in row 0, including null gaps; an empty buffer, as right after an
      // update, throws ArrayIndexOutOfBoundsException.
      Vector row = (Vector) param.elementAt(0);
      return row.size();
   }
   
   /**
    * Query, Param을 초기화한다.
    */
   public void reset() {
       // Replaces the buffer with a new Vector instead of clearing it; queryList and the
       // connection are left untouched.
       param = new Vector();
       query = "";
   }

   
   /*****************************************************************************
   * Private Method
   *****************************************************************************/       
   private PreparedStatement setParameters(PreparedStatement pstmt, int numQuestion, Vector row, String q) throws SQLException {
      try{
         Object paramObj = null;
         // Binds exactly numQuestion values from the row in order; any extra values at the end of
         // the row are ignored.
         for (int i = 0; i < numQuestion; i++) {
            paramObj = row.elementAt(i);
         
            if (paramObj instanceof Integer) pstmt.setInt(i+1, ((Integer)paramObj).intValue());
            else if (paramObj instanceof String) pstmt.setString(i+1, (String)paramObj);
            else if (paramObj instanceof Boolean) pstmt.setBoolean(i+1, ((Boolean)paramObj).booleanValue());
            else if (paramObj instanceof Double) pstmt.setDouble(i+1, ((Double)paramObj).doubleValue());
            else if (paramObj instanceof Float) pstmt.setFloat(i+1, ((Float)paramObj).floatValue());
            else if (paramObj instanceof Long) pstmt.setLong(i+1, ((Long)paramObj).longValue());
            else if (paramObj instanceof Date) pstmt.setDate(i+1, (Date)paramObj);
            else throw new SQLException("The type of object you passed is not being supported by this class.");
     // 로그용 쿼리 문자열에서 첫 '?'를 파라미터 값으로 치환한다.
            int index=q.indexOf('?');
            // "UPDATE t SET a=? WHERE b=?" with the row ("x", 5) is logged as "UPDATE t SET a= 'x'
            // WHERE b= '5' ".
            if(index != -1)
               q=q.substring(0,index)+" '"+paramObj.toString()+"' "+q.substring(index+1);
         }
      }catch (ArrayIndexOutOfBoundsException aob) {
         // The statement is closed before rethrowing; because this is not a SQLException, update
         // and spupdate pass it on without clearing the buffer.
         try{
            if(pstmt!=null) pstmt.close();
         } catch(Exception e) {
         }
         throw aob;
        }
      q+="\n";
      // The log entry is added only after every value in the row has been bound.
      queryList.add(q);
     return pstmt;
   }

   
   /**
    * Counts every occurrence of c in str and serves as the placeholder count.
    */
   private int howManyCharInStr(String str, char c) {
       int result = 0;
       for (int i=0; i<str.length(); i++) if (str.charAt(i) == c) result++;
       return result;
   }
 
   
   public String getQueryList(){
        // Uses ArrayList's bracketed, comma-separated form, for example "[q1\n, q2\n]".
        return queryList.toString();
   }

}
