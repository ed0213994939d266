/*
 * Collects client configuration properties from command-line options, a UTF-8 properties file, or
 * console prompts, validating each entry through ClientPropertyService before it enters the result
 * map. Option flags are translated to property keys by a fixed table, and mode flags are skipped.
 * The file and console paths then check the map against a required key set and throw
 * FatalCommandException with USER_ERROR for invalid or missing values. The file path also throws
 * RESOURCE_ERROR when the file cannot be read.
 */
package com.bm.xchange.toolkit.init;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyService;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.InvalidValueException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.init.cli.InitConstants;
import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InitClientImpl implements InitClient {
	private final FileSystem fileSystem;
	private final ClientPropertyService propertyService;

	/**
	 * Property keys that must be supplied; each call copies this set and removes keys as the
	 * service accepts them, so whatever is left is reported as missing.
	 */
	private static final Set<String> REQUIRED_OPTIONS = Set.of("client.id", "client.secret", "host.name",
			"registration.client.uri", "registration.access.token");

	/**
	 * Flags that select a mode rather than carry a property value, so they never reach the
	 * option-to-property table.
	 */
	private static final Set<String> SKIPPABLE_OPTIONS = Set.of("--verbose", "-v", "--force-update", "-f", "--register",
			"-r", "--update", "-u");

	public InitClientImpl(FileSystem fileSystem, ClientPropertyService initPropertyService) {
		this.fileSystem = Objects.requireNonNull(fileSystem);
		this.propertyService = Objects.requireNonNull(initPropertyService);
	}

	@Override
	public Map<String, String> readPropertiesFromFile(Path path, Set<String> keysToReadFromUser,
			ProgramInput inputForOptions) throws FatalCommandException {

		List<InvalidValueException> exceptions = new ArrayList<>();

		Set<String> missingProps = new HashSet<>(REQUIRED_OPTIONS);
		final Map<String, String> props = new HashMap<>();

		// Options are applied before the file is read, so a value given on the command line takes
		// precedence over the same key in the file (see the containsKey check below).
		inputForOptions.getOptions().forEach((optionKey, value) -> {

			if (SKIPPABLE_OPTIONS.contains(optionKey))
				return;

			String propKey = getOptionKeyUserPropKeyMap().get(optionKey);
			try {
				// A key is counted as supplied only when the service returns true.
				if (propertyService.addOptionsToPropertyMap(propKey, value, props))
					missingProps.remove(propKey);
			} catch (InvalidInputException e) {
				// Invalid values are collected instead of thrown, so a single run reports every
				// bad entry at once.
				exceptions.add(new InvalidValueException(propKey, value));
			}
		});

		final Properties userProperties;
		try {
			userProperties = fileSystem.readPropertiesFile(path, StandardCharsets.UTF_8);
		} catch (IOException e1) {
			throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, console -> {
				console.printf("Access Denied.%n");
				console.printf("You will be able to use this toolkit once OAuth configuration is initialized.%n");
			});
		}

		userProperties.stringPropertyNames().forEach(key -> {

			String value = userProperties.getProperty(key);

			// Keys already filled from options are not overwritten by the file.
			if (!props.containsKey(key)) {
				try {
					if (propertyService.addToPropertyMap(key, value, keysToReadFromUser, props)) {
						missingProps.remove(key);
					}
				} catch (InvalidInputException e) {
					exceptions.add(new InvalidValueException(key, value));
				}
			}
		});

		// Invalid values are reported before missing ones, so a run with both problems shows only
		// the invalid-value message.
		if (exceptions.size() > 0) {
			throw new FatalCommandException(ReturnCode.USER_ERROR, console -> {
				console.printf(InitConstants.INVALID_INPUT);
				console.printf("%s", getMessage(exceptions));
				console.printf(InitConstants.RUN_AGAIN_FILE);
			});
		}

		if (missingProps.size() > 0) {
			throw new FatalCommandException(ReturnCode.USER_ERROR, console -> {
				console.printf(InitConstants.MISSING_PROPERTIES);
				console.printf(prepareMissingPropMsg(missingProps));
			});
		}

		return Collections.unmodifiableMap(props);
	}

	@Override
	public Map<String, String> readPropertiesFromUser(SystemConsole console, Set<String> keysToReadFromUser,
			ProgramInput inputForOptions) throws FatalCommandException {

		// Starts from the mutable map returned for the options, so prompted answers are added to
		// it and options reduce the required set up front.
		Map<String, String> props = readPropertiesFromOptions(inputForOptions);

		Set<String> missingProps = new HashSet<>(REQUIRED_OPTIONS);
		missingProps.removeAll(props.keySet());

		try {
			// Each key is prompted in turn, for example "client.id" shown as "Client Id"; the
			// first invalid answer escapes the loop, so later keys are never asked.
			keysToReadFromUser.stream().forEach(key -> {

				String value = console.readLine(InitConstants.PROMPT_FOR_PROPERTY, formatKeyForConsole(key));
				if (propertyService.addToPropertyMap(key, value, keysToReadFromUser, props)) {
					missingProps.remove(key);
				}
			});
		} catch (InvalidInputException ex) {
			throw new FatalCommandException(ReturnCode.USER_ERROR, c -> {
				c.printf(InitConstants.INVALID_INPUT);
				c.printf("%s", ex.getMessage());
				c.printf(InitConstants.RUN_AGAIN_CONSOLE);
			});
		}

		if (missingProps.size() > 0) {
			throw new FatalCommandException(ReturnCode.USER_ERROR, c -> {
				c.printf(InitConstants.MISSING_PROPERTIES);
				c.printf(prepareMissingPropMsg(missingProps));
			});
		}
		return Collections.unmodifiableMap(props);
	}

	@Override
	public Map<String, String> readPropertiesFromOptions(ProgramInput inputForOptions) throws FatalCommandException {
		// Unlike the file path, this checks that the flag is in the table, so unrecognised flags
		// are silently ignored; the returned map stays mutable for readPropertiesFromUser.
		Map<String, String> props = new HashMap<>();
		List<InvalidValueException> exceptions = new ArrayList<>();
		Map<String, String> option2prop = getOptionKeyUserPropKeyMap();
		Map<String, String> options = inputForOptions.getOptions();
		for (String optionKey : options.keySet()) {
			if (SKIPPABLE_OPTIONS.contains(optionKey))
				continue;
			String propKey = option2prop.get(optionKey);
			String value = options.get(optionKey);
			try {
				if (option2prop.containsKey(optionKey)) {
					// The service's accepted/rejected result is ignored here because this method
					// does no required-key check.
					propertyService.addOptionsToPropertyMap(propKey, value, props);
				}
			} catch (InvalidInputException e) {
				exceptions.add(new InvalidValueException(propKey, value));
			}
		}

		if (exceptions.size() > 0) {
			throw new FatalCommandException(ReturnCode.USER_ERROR, console -> {
				console.printf(InitConstants.INVALID_INPUT);
				console.printf("%s", getMessage(exceptions));
			});
		}

		return props;
	}

	/**
	 * Formats, sorts and joins the keys, for example {host.name, client.id} becomes "Client Id,
	 * Host Name".
	 */
	private String prepareMissingPropMsg(Set<String> missingProps) {
		String propListString = missingProps.stream().map(this::formatKeyForConsole).sorted()
				.collect(Collectors.joining(", "));

		return String.format(InitConstants.MISSING_PROPERTY_ERROR, propListString);
	}

	/**
	 * Splits on dots and upper-cases the first letter of each segment, for example
	 * "registration.access.token" becomes "Registration Access Token".
	 */
	private String formatKeyForConsole(String propName) {
		return Stream.of(propName.trim().split("\\."))
				.map(name -> name.substring(0, 1).toUpperCase() + name.substring(1)).collect(Collectors.joining(" "));
	}

	/**
	 * Built fresh on every call; long and short flags map to the same key, and --remote-protocol
	 * has no short form.
	 */
	private Map<String, String> getOptionKeyUserPropKeyMap() {
		Map<String, String> optionProp = new HashMap<>();

		optionProp.put("--port", "endpoint.redirection.port");
		optionProp.put("-p", "endpoint.redirection.port");

		optionProp.put("--host", "host.name");
		optionProp.put("-h", "host.name");

		optionProp.put("--remote-protocol", "remote.protocol");

		optionProp.put("--scope", "scope");
		optionProp.put("-s", "scope");

		optionProp.put("--name", "client.name");
		optionProp.put("-n", "client.name");

		return optionProp;
	}

	/**
	 * Returns null for an empty list, but both callers only reach this when at least one exception
	 * exists.
	 */
	private String getMessage(List<InvalidValueException> exceptions) {
		if (exceptions.isEmpty())
			return null;

		if (exceptions.size() > 1) {
			StringBuilder message = new StringBuilder("[");

			// The separator is skipped for the last element, found by identity, so two entries
			// give "[a, b]".
			exceptions.stream().forEachOrdered(ex -> message.append(ex.formatPropertyValue())
					.append(ex != exceptions.get(exceptions.size() - 1) ? ", " : ""));

			message.append("]");
			return String.format(InitConstants.INVALID_VALUES_MULTIPLE, message.toString());
		} else {
			InvalidValueException ex = exceptions.get(0);
			// A single failure gets its own sentence, for example "abc is an invalid value for
			// scope.".
			return String.format("%s is an invalid value for %s.%n", ex.getInvalidValue(), ex.getProperty());
		}
	}

}
