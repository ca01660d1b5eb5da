/*
 * Builds a small bean container. The constructor scans the given packages for class files,
 * instantiates each class annotated Controller or Service into a name-keyed map, and records
 * Websocket-annotated classes by their annotation value. It then fills @Resource fields from that
 * map by field name. Scanning must finish before injection, because injection looks beans up by
 * name. Websocket handlers are not shared: getWebSocketHandler creates a fresh instance per call,
 * binds the channel and injects the same beans.
 */
package com.telvirel.server.netty.context;

import com.telvirel.server.netty.annotation.Controller;
import com.telvirel.server.netty.annotation.Service;
import com.telvirel.server.netty.websocket.AnnotationWebsocketHandler;
import com.telvirel.server.netty.websocket.Websocket;

import io.netty.channel.Channel;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

public class ApplicationContext {
	private static final Logger log = LoggerFactory.getLogger(ApplicationContext.class);

	private static final String CLASS = ".class";
	private static String[] SCAN_PACKAGES;

	/**
	 * Keyed by the simple class name with its first letter lower-cased, e.g. com.acme.UserService
	 * becomes "userService". Two classes with the same simple name in different packages collide,
	 * and the one scanned later replaces the earlier.
	 */
	private final Map<String, Object> beanMap = new HashMap<>();

	/**
	 * A duplicate annotation value keeps the class scanned last.
	 */
	private final Map<String, Class> websocketHandlerMap = new HashMap<>();

	private static final String DEFAULT_RESOURCE_PATTERN = "**/*" + CLASS;

	private MetadataReaderFactory metadataReaderFactory;
	private ResourcePatternResolver resourcePatternResolver;

	public ApplicationContext(String[] scanPackages) throws Exception {
		SCAN_PACKAGES = scanPackages;
		loadBean();
		injection();
	}

	/**
	 * Returns null for an unknown name. The cast is unchecked, so a wrong T surfaces as a
	 * ClassCastException where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getBean(String beanName) {
		return (T) beanMap.get(beanName);
	}

	/**
	 * Looks only at runtime-visible annotations on each bean's concrete class. The order follows
	 * HashMap iteration, so it is not fixed.
	 */
	@SuppressWarnings("unchecked")
	public <A extends Annotation, T> List<T> getBeanByAnnotation(Class<A> annotationClass) {
		List<T> list = new ArrayList<>();
		for (Map.Entry entry : beanMap.entrySet()) {
			A annotation = entry.getValue().getClass().getAnnotation(annotationClass);
			if (annotation != null) {
				list.add((T)entry.getValue());
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private void loadBean() throws IOException {
		// distinct() keeps a package that is listed twice from being scanned and instantiated
		// twice.
		List<String> list = Arrays.stream(SCAN_PACKAGES).distinct().collect(Collectors.toList());
		for (String basePackage : list) {
			String packageSearchPath = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX +
					ClassUtils.convertClassNameToResourcePath(basePackage) + '/' + DEFAULT_RESOURCE_PATTERN;
			Resource[] resources = getResourcePatternResolver().getResources(packageSearchPath);
			for (Resource resource : resources) {
				if (resource.isReadable()) {
					try {
						MetadataReader metadataReader = getMetadataReaderFactory().getMetadataReader(resource);
						ClassMetadata classMetadata = metadataReader.getClassMetadata();
						// isIndependent excludes non-static inner classes, which have no no-arg
						// constructor usable by newInstance.
						if (classMetadata.isIndependent()) {
							AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
							// This reads bytecode without loading the class, so only candidate
							// classes reach Class.forName. The reflective check then confirms the
							// annotation is present at runtime.
							if (annotationMetadata.hasAnnotation(Controller.class.getTypeName()) ||
									annotationMetadata.hasAnnotation(Service.class.getTypeName())) {
								String className = classMetadata.getClassName();
								String beanName = getBeanName(className.substring(className.lastIndexOf(".") + 1));
								Class<?> clazz = Class.forName(classMetadata.getClassName());
								if (clazz.isAnnotationPresent(Controller.class) || clazz.isAnnotationPresent(Service.class)) {
									// Requires an accessible no-arg constructor; a failure is
									// caught below, and that class is skipped.
									Object newInstance = clazz.newInstance();
									beanMap.put(beanName, newInstance);
									log.info("scanned bean {}({})", beanName, className);
								}
							}
							if (annotationMetadata.hasAnnotation(Websocket.class.getTypeName())) {
								Class<?> clazz = Class.forName(classMetadata.getClassName());
								if (clazz.isAnnotationPresent(Websocket.class)) {
									Websocket annotation = clazz.getAnnotation(Websocket.class);
									websocketHandlerMap.put(annotation.value(), clazz);
									log.info("scanned websocketHandler {}({})", annotation.value(), classMetadata.getClassName());
								}
							}
						}
					} catch (Throwable ex) {
						log.error("scan " + resource.getFilename() + " error", ex);
					}
				}
			}
		}
		// Registered after scanning, so any bean can receive the context through a @Resource field
		// named applicationContext; this also replaces a scanned bean of that name.
		beanMap.put("applicationContext", this);
	}

	private MetadataReaderFactory getMetadataReaderFactory() {
		if (this.metadataReaderFactory == null) {
			this.metadataReaderFactory = new SimpleMetadataReaderFactory();
		}
		return this.metadataReaderFactory;
	}

	private ResourcePatternResolver getResourcePatternResolver() {
		if (this.resourcePatternResolver == null) {
			this.resourcePatternResolver = new PathMatchingResourcePatternResolver();
		}
		return this.resourcePatternResolver;
	}

	/**
	 * Lower-cases only the first character, e.g. "URLService" becomes "uRLService".
	 */
	private String getBeanName(String className) {
		String beanFirstName = className.substring(0, 1);
		return beanFirstName.toLowerCase() + className.substring(1);
	}

	private void injection() throws Exception {
		for (Map.Entry<String, Object> entry : beanMap.entrySet()) {
			Object object = entry.getValue();
			Field[] fields = object.getClass().getDeclaredFields();
			for (Field field : fields) {
				// Makes private fields settable by field.set below.
				field.setAccessible(true);
				javax.annotation.Resource resource = field.getAnnotation(javax.annotation.Resource.class);
				if (resource != null) {
					Object beanValue = beanMap.get(field.getName());
					if (beanValue == null){
						throw new Exception("injection error.");
					}
					field.set(object, beanValue);
				}
			}
		}
	}

	private String getBeanName(Class<?> clazz) {
		return getBeanName(clazz.getSimpleName());
	}

	/**
	 * Returns null for an unregistered key. The handler is injected like the beans, and a missing
	 * bean throws instead of returning.
	 */
	public AnnotationWebsocketHandler getWebSocketHandler(String key, Channel channel) throws Exception {
		if (!websocketHandlerMap.containsKey(key)) {
			return null;
		}
		Class<AnnotationWebsocketHandler> clazz = websocketHandlerMap.get(key);
		AnnotationWebsocketHandler newInstance = clazz.newInstance();
		newInstance.setChannel(channel);
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			javax.annotation.Resource resource = field.getAnnotation(javax.annotation.Resource.class);
			if (resource != null) {
				Object beanValue = beanMap.get(field.getName());
				if (beanValue == null){
					throw new Exception("injection error.");
				}
				field.set(newInstance, beanValue);
			}
		}
		return newInstance;
	}
}
