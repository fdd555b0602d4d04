/*
 * Wraps the mod's game tests as JUnit dynamic tests. It boots the game once, collects the tests,
 * and turns each kept one into a test that fails with the message GameTestRunner.run returns,
 * where null means success.
 */
package ru.syrofen.technology;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import standin.GameTestRunner;
import standin.Launcher;

/** Every GameTest of the mod, run through the stand-in; those named in gametests-not-run.txt are skipped. */
class ModGameTests {
    @TestFactory
    Stream<DynamicTest> gameTests() throws Exception {
        List<String> skipped;
        try (InputStream in = ModGameTests.class.getResourceAsStream("/gametests-not-run.txt")) {
            // A missing resource skips nothing. Each non-blank line is cut at its first " - ", so
            // "foo - slow" skips the test named foo.
            skipped = in == null ? List.of() : new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                .filter(line -> !line.isBlank()).map(line -> line.split(" - ")[0].trim()).toList();
        }
        return GameTestRunner.tests(Launcher.boot(false), List.of()).stream()
            .filter(test -> !skipped.contains(GameTestRunner.name(test)))
            .map(test -> DynamicTest.dynamicTest(GameTestRunner.name(test), () -> {
                String failure = GameTestRunner.run(test);
                if (failure != null) Assertions.fail(failure);
            }));
    }
}
