package ro.peltador.jdbc;

import com.progress.open4gl.dynamicapi.GregorianCalendarHolder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ro.peltador.jdbc.util.DataType;

/**
 * Implement ABL arrays. It extends the ArrayField implementation by converting
 * date values returned from getArray() into java.util.Date objects.
 */
public class ABLArrayField extends ArrayField {

    /**
     * Construct the array. Dates are converted when the array is read.
     * 
     * @param extList  An ArrayList from openClient, containing field objects.
     * @param dataTypeName ABL type of the elements in the array.
     * 
     * @see ArrayField
     */
    
    public ABLArrayField(List<?> extList, String dataTypeName) {
        super(extList, DataType.ablToJdbcType(dataTypeName), dataTypeName);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        Object[] array = (Object[]) super.getArray(index, count, map);
        return convert(array);        
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        Object[] array = (Object[]) super.getArray(map);
        return convert(array);
    }

    private Object[] convert(Object[] array) throws SQLException {
        if (array != null && array.length > 0) {
            if("DATE".equalsIgnoreCase(getBaseTypeName()) ||  "DATETIME".equalsIgnoreCase(getBaseTypeName()) || "DATETIME-TZ".equalsIgnoreCase(getBaseTypeName())) {
                return convertDate(array);
            }    
        }
        return array;
    }

    private Object[] convertDate(Object[] array) {
        for(int i=0; i<array.length; i++)
        {
            if(array[i] instanceof GregorianCalendarHolder) {
                GregorianCalendarHolder holder = (GregorianCalendarHolder) array[i];
                array[i] = holder.getGregorianCalendar() != null ? holder.getGregorianCalendar().getTime() : null;
            }
        }
        return array;
    }
    
    @Override
    public String toString() {
        try {
            return Arrays.toString((Object[]) getArray());
        } catch (Exception e) {
            return super.toString();
        }
    }
}
