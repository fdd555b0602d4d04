// Stand-in for Minecraft's GameTest runner: each test on a fresh server, in its area of the overworld, ticked until it succeeds, fails or times out
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;

public final class GameTestRunner {
    // Away from the world spawn (0, 0), where players appear; 3x3 and 5x5 chunk regions around it stay well inside the world border
    public static final BlockPos ORIGIN = new BlockPos(32, 64, 32);

    public static String name(Method test) { return test.getDeclaringClass().getSimpleName() + "." + test.getName(); }

    public static List<Method> tests(List<Class<?>> holders, List<String> selected) {
        var tests = new ArrayList<Method>();
        for (Class<?> holder : holders)
            for (Method method : holder.getDeclaredMethods())
                if (method.isAnnotationPresent(GameTest.class) && (selected.isEmpty() || selected.contains(holder.getSimpleName()) || selected.contains(name(method))))
                    tests.add(method);
        tests.sort(Comparator.comparing(GameTestRunner::name));
        return tests;
    }

    /**
     * Places no structure template and runs each test alone on a new server, where Minecraft's
     * runner builds the test's structure and runs tests in batches.
     */
    public static String run(Method test) {
        Throwable failure;
        try {
            var server = new MinecraftServer();
            var helper = new GameTestHelper(server.getLevel(Level.OVERWORLD), ORIGIN);
            int timeout = test.getAnnotation(GameTest.class).timeoutTicks();
            try {
                test.invoke(null, helper);
            } catch (InvocationTargetException e) {
                helper.fail(e.getCause());
            }
            while (!helper.done()) {
                try { server.tickServer(() -> true); } catch (Throwable e) { helper.fail(e); }
                helper.tick(timeout);
            }
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            failure = helper.failure();
        } catch (Throwable e) {
            failure = e;
        }
        if (failure == null || failure instanceof GameTestAssertException) return failure == null ? null : failure.getMessage();
        return failure + (failure.getStackTrace().length > 0 ? " at " + failure.getStackTrace()[0] : "");
    }

    /**
     * Counts every failure, including tests marked required = false, which Minecraft's runner
     * reports without failing the run.
     */
    public static int runAll(List<Method> tests) {
        int failed = 0;
        for (Method test : tests) {
            String failure = run(test);
            System.out.println(failure == null ? "PASS " + name(test) : "FAIL " + name(test) + ": " + failure);
            if (failure != null) failed++;
        }
        System.out.println((tests.size() - failed) + " passed, " + failed + " failed");
        return failed;
    }
}
