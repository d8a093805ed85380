import java.io.DataInputStream;
import java.io.InputStream;

//读取资源文件：文件头为逗号分隔的数字，正文为以#分隔的字符串
public final class ResourceStrings {
  public int count; 
  public String[] values;
  public String[] keys;
  
  public final int[] toIntArray()
  { 
    int[] ai = new int[count];
    for (int c = 0; c < count; c++)
      ai[c] = Integer.parseInt(keys[c]);
    return ai; 
  }
  
  public final byte[] toByteArray()
  {
    byte[] abyte = new byte[count];
    for (int c = 0; c < count; c++)
      abyte[c] = (byte)Integer.parseInt(keys[c]);
    return abyte;
  }

  public final void clear() {
    if (values != null)
      values = null; 
    if (keys != null)
      keys = null; 
    System.gc();
  }

  //逐字节读取，返回读到第二个逗号为止的字节数；byte计数溢出后结束循环并返回0
  private  byte headerLength(final String rpgPath) {
    byte commaCount = 0;
    byte count = 0;
    InputStream ins = getClass().getResourceAsStream("/"+rpgPath);
    DataInputStream dataIn = new DataInputStream(ins);
    // limit grows with i, so the loop ends only when the byte i wraps negative after 127 steps,
    // then 0 is returned.
    for (byte i = 0, limit = 1; i < limit; limit++, i++) {
      try {
        byte[] bytes = new byte[1];
        count = (byte)(count + 1);
        dataIn.read(bytes);
        String inno = new String(bytes, "UTF-8");
        // Counts commas in the one decoded byte; a multi-byte character split across reads decodes
        // to a replacement character, not a comma.
        byte k = 0; while (true) { if (k >= inno.length()) break; byte pos = k;
          if (inno.substring(pos, pos + 1).equals(",")) commaCount = (byte)(commaCount + 1); 
          k = (byte)(pos + 1); } if (commaCount == 2) {
          dataIn.close();
          dataIn = null;
          return count; } 
      } catch(Exception e) {
        e.printStackTrace();
      } 
    } 
    return 0;
  }

  public final void load(final String rpgPath, final boolean is) {
    // Bytes up to and including the second comma, for example "12,34," gives 6.
    byte count = headerLength(rpgPath);

    InputStream ins = getClass().getResourceAsStream("/"+rpgPath);
    DataInputStream dataIns = new DataInputStream(ins);
    this.count = 0;
    values = null;
    keys = null;
    try {
        byte[] bytes = new byte[count];
    	dataIns.read(bytes);
        String inno = new String(bytes, "UTF-8");
        StringBuffer strBuf = new StringBuffer();
        int commaCount = 0;
        int mCount = 0;
        int nCount = 0;
        byte i = 0; while (true) { if (i >= inno.length()) break; byte cur = i;
          {
            if (mCount == 0)
            {
            	if(inno.substring(cur, cur + 1).equals(","))
            	{
            		if(commaCount != 0 && mCount == 0) mCount = strBuf.length();
            		if(commaCount == 0) commaCount = strBuf.length();
            		// nCount is the first header number, the body length; commaCount holds the
            		// first field's digit count, mCount the second's.
            		if(nCount == 0) nCount = Integer.parseInt(inno.substring(0,commaCount));
            		strBuf = new StringBuffer();
            	}
            	else strBuf.append(inno.charAt(cur));
            }
            i = (byte)(cur + 1);
          }
        }
        dataIns.close();
        // The stream is reopened because the header bytes were already consumed.
        ins = getClass().getResourceAsStream("/"+rpgPath);
        dataIns = new DataInputStream(ins);      	
        // Header digits plus two commas plus body, so the whole file up to the body end is read
        // once.
        bytes = new byte[nCount+mCount+commaCount+2];
        dataIns.read(bytes); 
        inno = new String(bytes, "UTF-8");
        strBuf = new StringBuffer();
        this.count = Integer.parseInt(inno.substring(commaCount+1, mCount+commaCount+1));
        if(is)
        {
          // With is set, items alternate key then value, so count must be even and each array gets
          // half.
          keys = new String[this.count/2];
          values = new String[this.count/2];
        }
        else keys = new String[this.count];
        int itemIndex = 0;
        // Body starts after both fields, their two commas, and one more character.
        for(int j = 3+commaCount+mCount;j<inno.length();j++)
        {
        	if(!inno.substring(j, j + 1).equals("#")) strBuf.append(inno.charAt(j));
        	else 
        	{
        		if(is)
        		{
        			if(itemIndex%2 == 0) keys[itemIndex/2] = strBuf.toString();
        			else values[itemIndex/2] = strBuf.toString();
        		}
        		else keys[itemIndex] = strBuf.toString();
        		// A final item without a trailing # is never stored.
        		strBuf = new StringBuffer();itemIndex++;
        	}
        }
        dataIns.close();
        return;
    } catch(Exception e) {
      System.out.println("WRONG:readStr");
      e.printStackTrace();
      try {
        dataIns.close();
      } catch(Exception closeFailed) {
      }
    }
  }
}
