/*
 * Builds the argument array for calling a method reflectively from a map of request values keyed
 * by parameter name. Spring's discoverer supplies the parameter names, and each parameter's type
 * decides how its value is taken from the map: a converted scalar, a parsed primitive, a map, or a
 * bean filled from all entries. The returned array follows the method's parameter order.
 */
package com.telvirel.server.netty.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.springframework.core.DefaultParameterNameDiscoverer;

public class ReflectUtil {

    /**
     * The contains test matches exact classes, so a subclass or a primitive type is not found in
     * this list.
     */
    private final static List<Class> WRAP_CLASS = Arrays.asList(Integer.class,Boolean.class,Double.class,Byte.class,Short.class,Long.class,Float.class,Character.class,BigDecimal.class,String.class);

    public static Object[] initArgs(Map<String, Object> paramMap, Method method) throws Exception {

        DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();
        // Spring returns null here when it cannot discover the names.
        String[] paramNames = nameDiscoverer.getParameterNames(method);

        Class[] paramTypes = method.getParameterTypes();   // 获取方法的参数类型

        List<Object> objectList = new ArrayList<>();
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> paramType = paramTypes[i];
            Object object =null;
            // A wrapper parameter whose name is absent from the map stays null rather than
            // failing.
            if(WRAP_CLASS.contains(paramType)){  // 基本类型包装类型
                if(paramNames!=null && paramMap.containsKey(paramNames[i])){
                    object = paramMap.get(paramNames[i]);
                    object = ConvertUtils.convert(object,paramType);  // 基本类型转换， str -- > class
                }
            } else if(paramType.isPrimitive()){
                // The value is parsed from its string form, so "42" for an int gives 42, while an
                // absent key becomes "null": the numeric parses then throw NumberFormatException
                // and boolean becomes false.
                object = paramMap.get(paramNames[i]);
                if ("int".equalsIgnoreCase(paramType.getName())) {
                    object = Integer.parseInt(object + "");
                } else if ("byte".equalsIgnoreCase(paramType.getName())){
                    object = Byte.parseByte(object + "");
                } else if ("short".equalsIgnoreCase(paramType.getName())){
                    object = Short.parseShort(object + "");
                }else if ("long".equalsIgnoreCase(paramType.getName())){
                    object = Long.parseLong(object + "");
                }else if ("float".equalsIgnoreCase(paramType.getName())){
                    object = Float.parseFloat(object + "");
                }else if ("double".equalsIgnoreCase(paramType.getName())){
                    object = Double.parseDouble(object + "");
                }else if ("char".equalsIgnoreCase(paramType.getName())){
                    object = ConvertUtils.convert(object, paramType);
                }else if ("boolean".equalsIgnoreCase(paramType.getName())) {
                    object = Boolean.parseBoolean(object + "");
                }
            } else if(paramType.isAssignableFrom(List.class)){   // 参数类型是 List
            } else if (paramType.isAssignableFrom(Map.class)) {  // 参数类型是 map

                // Only a parameter typed as Map passes this test; a concrete type such as HashMap
                // fails it and is handled as a bean below.
                object = new HashMap<>();
                // When a key matches the parameter name, that value's string form is parsed as a
                // JSON object; otherwise every request entry is copied in.
                if(paramMap.containsKey(paramNames[i])){
                    Map<String,Object> dataMap = JSON.parseObject(paramMap.get(paramNames[i])+"", Map.class);
                    BeanUtils.populate(object,dataMap);
                }else{
                    BeanUtils.populate(object,paramMap);
                }
            }else{     // 其他类型
                // Needs an accessible no-arg constructor, and populate then sets each property
                // whose name matches a key in the whole map, not in a per-parameter entry.
                object = paramType.newInstance();
                BeanUtils.populate(object, paramMap);
            }
            objectList.add(object);
        }

        return objectList.toArray();
    }
}
