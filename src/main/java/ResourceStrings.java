/*
 * Loads a packaged resource whose header is two comma-separated numbers, the body length and the
 * item count, followed by a body of '#'-terminated strings. Items go into keys, or alternate
 * between keys and values in paired mode. load calls headerLength to learn how many bytes the
 * header spans, parses the header, then reopens the resource and reads header plus body in one
 * buffer. After loading, toIntArray and toByteArray convert the parsed keys, and clear drops both
 * arrays.
 */
import java.io.DataInputStream;
import java.io.InputStream;

//读取资源文件：文件头为逗号分隔的数字，正文为以#分隔的字符串
public final class ResourceStrings {
  /**
   * Item count read from the header; in paired mode each array holds half of it.
   */
  public int count; 
  public String[] values;
  public String[] keys;
  
  public final int[] toIntArray()
  { 
    // Parses the first count entries of keys as decimal integers; a non-numeric key throws
    // NumberFormatException.
    int[] ints = new int[count];
    for (int c = 0; c < count; c++)
      ints[c] = Integer.parseInt(keys[c]);
    return ints; 
  }
  
  public final byte[] toByteArray()
  {
    byte[] bytes = new byte[count];
    for (int c = 0; c < count; c++)
      bytes[c] = (byte)Integer.parseInt(keys[c]);
    return bytes;
  }

  public final void clear() {
    if (values != null)
      values = null; 
    if (keys != null)
      keys = null; 
    // Only requests a collection; the arrays are released by nulling the fields above.
    System.gc();
  }

  //逐字节读取，返回读到第二个逗号为止的字节数；byte计数溢出后结束循环并返回0
  private  byte headerLength(final String rpgPath) {
    byte commaCount = 0;
    byte count = 0;
    InputStream ins = getClass().getResourceAsStream("/"+rpgPath);
    DataInputStream dataIn = new DataInputStream(ins);
    for (byte i = 0, limit = 1; i < limit; limit++, i++) {
      try {
        byte[] bytes = new byte[1];
        count++;
        dataIn.read(bytes);
        // Each byte is decoded on its own, so commas are matched only as single-byte characters.
        String text = new String(bytes, "UTF-8");
        for (byte k = 0; k < text.length(); k++)
          if (text.substring(k, k + 1).equals(",")) commaCount++;
        if (commaCount == 2) {
          dataIn.close();
          dataIn = null;
          // The count includes the second comma, so header "12,3," returns 5.
          return count; } 
      } catch(Exception e) {
        e.printStackTrace();
      } 
    } 
    return 0;
  }

  public final void load(final String rpgPath, final boolean paired) {
    // Header length in bytes, used below as the size of the first read.
    byte count = headerLength(rpgPath);

    InputStream ins = getClass().getResourceAsStream("/"+rpgPath);
    DataInputStream dataIns = new DataInputStream(ins);
    this.count = 0;
    values = null;
    keys = null;
    try {
        byte[] bytes = new byte[count];
    	dataIns.read(bytes);
        String text = new String(bytes, "UTF-8");
        StringBuffer strBuf = new StringBuffer();
        int lengthDigits = 0;
        int countDigits = 0;
        int bodyLength = 0;
        for (byte i = 0; i < text.length(); i++)
        {
            // Once countDigits is set, the remaining header characters are ignored.
            if (countDigits == 0)
            {
            	if(text.substring(i, i + 1).equals(","))
            	{
            		if(lengthDigits != 0 && countDigits == 0) countDigits = strBuf.length();
            		if(lengthDigits == 0) lengthDigits = strBuf.length();
            		// The first header number is the body length.
            		if(bodyLength == 0) bodyLength = Integer.parseInt(text.substring(0,lengthDigits));
            		strBuf = new StringBuffer();
            	}
            	else strBuf.append(text.charAt(i));
            }
        }
        dataIns.close();
        ins = getClass().getResourceAsStream("/"+rpgPath);
        dataIns = new DataInputStream(ins);      	
        // Header digits plus two commas plus body; for "12,3," with a 12-byte body this is
        // 2+1+2+12 = 17 bytes.
        bytes = new byte[bodyLength+countDigits+lengthDigits+2];
        dataIns.read(bytes); 
        text = new String(bytes, "UTF-8");
        strBuf = new StringBuffer();
        // The count digits sit between the two commas, at positions 3 to 4 in the example.
        this.count = Integer.parseInt(text.substring(lengthDigits+1, countDigits+lengthDigits+1));
        if(paired)
        {
          // With paired set, items alternate key then value, so count must be even and each array gets
          // half.
          keys = new String[this.count/2];
          values = new String[this.count/2];
        }
        else keys = new String[this.count];
        int itemIndex = 0;
        // Scanning starts one character past the second comma; text after the last '#' is never
        // stored.
        for(int j = 3+lengthDigits+countDigits;j<text.length();j++)
        {
        	if(!text.substring(j, j + 1).equals("#")) strBuf.append(text.charAt(j));
        	else 
        	{
        		if(paired)
        		{
        			// Even positions are keys and odd ones values, so item 3 becomes values[1].
        			if(itemIndex%2 == 0) keys[itemIndex/2] = strBuf.toString();
        			else values[itemIndex/2] = strBuf.toString();
        		}
        		else keys[itemIndex] = strBuf.toString();
        		strBuf = new StringBuffer();itemIndex++;
        	}
        }
        dataIns.close();
        return;
    } catch(Exception e) {
      // The method returns without rethrowing; count and the arrays keep whatever was assigned
      // before the failure.
      System.out.println("WRONG:readStr");
      e.printStackTrace();
      try {
        dataIns.close();
      } catch(Exception closeFailed) {
      }
    }
  }
}
