/*
 * Builds on RobolectricTestRunner and changes only the class-loader configuration, starting from
 * the default one for each test method.
 */
package com.gallevo.TtCloud;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to httpclient 4.5: android-all's old copies of a few of
 * its classes would otherwise be loaded first inside the sandbox.
 */
public class TtCloudTestRunner extends RobolectricTestRunner {

	public TtCloudTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage makes the sandbox loader hand org.apache.http classes to the test
		// classpath instead of loading its own.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
