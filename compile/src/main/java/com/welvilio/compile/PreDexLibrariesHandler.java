package com.welvilio.compile;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

/**
 * args[0] is the list of library files passed to preDexLibraries.
 */
final class PreDexLibrariesHandler implements InvocationHandler {

    private HandlerMap owner;

    PreDexLibrariesHandler(HandlerMap owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        List<File> files = (List<File>)args[0];
        String path = null;
        for (File jarFile : files) {
            path = jarFile.getAbsolutePath();
            // Separators are normalized first so the "/bin/" and "/ant-build/" checks match
            // Windows paths too.
            if (path.contains("\\")) {
                path = path.replace("\\", "/");
            }
            if (jarFile.getName().equals("obfuscated.jar")) {
                File jar = new File(path);
                MyMain.startHookJar(jar, owner.dispatcher.logger, false);
                return args;
            }else if(path.contains("/bin/")||path.contains("/ant-build/")){
                // Inside bin or ant-build, jars and class directories are handled by different
                // hook calls.
                if (path.endsWith(".jar")) {
                    MyMain.hookJars(jarFile, owner.dispatcher.logger);
                }else{
                    MyMain.hookClasses(jarFile, owner.dispatcher.logger);
                }
            }else{
                continue;
            }
        }
        return args;
    }
}
