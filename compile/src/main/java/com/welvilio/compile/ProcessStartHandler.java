package com.welvilio.compile;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 处理java.lang.ProcessBuilder#start()方法
 */

final class ProcessStartHandler implements InvocationHandler {

    private HandlerMap owner;

    ProcessStartHandler(HandlerMap owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        // Example: "[aapt, crunch, -S, C:\p\res]" becomes "aapt, crunch, -S, C:\p\res". Splitting
        // on commas then leaves leading spaces, which is why tokens are trimmed before comparison.
        String command =args[0].toString();
        command = command.replace("[", "").replace("]", "");
        owner.dispatcher.logger.info("run command : "+command);
        // An aapt run resets hookedPaths and takes resourceProjectPath from the token after
        // "crunch -S".
        if (command.contains("aapt")) {
            if (MyPremain.hookedPaths.size() > 0) {
                MyPremain.hookedPaths.clear();
            }
            String[] tokens = command.split(",");
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i];
                // The length check makes sure both -S and the path token exist before they are
                // read.
                if(token.trim().equals("crunch") && tokens.length > i+2 && tokens[i+1].trim().equals("-S")){
                    String resPath = tokens[i + 2];
                    // Example: " C:\p\res" becomes " C:/p/res", then after the "/res" removal and
                    // trim it becomes "C:/p".
                    MyPremain.resourceProjectPath = resPath.replace("\\", "/");
                    if (MyPremain.resourceProjectPath.endsWith("/res")) {
                        MyPremain.resourceProjectPath = MyPremain.resourceProjectPath.replace("/res", "").trim();
                    }
                }
            }
        }else if (command.contains("--output") && (command.contains("\\lib\\dx.jar") || command.contains("/lib/dx.jar"))) {
            // dx commands are inspected only when WelvilioGradleEnable is set; otherwise null is
            // returned.
            String usingGradle = System.getProperty("WelvilioGradleEnable");
            if (usingGradle == null) {
                return null;
            }else{
                if (command.contains("com.android.dx.command.Main")) {
                    if (command.contains("--multi-dex")) {
                        String jarPath = MyPremain.getProjectMultiDexPathFromDxCommandLine(command);
                        if(jarPath == null || jarPath.length() ==0){
                            owner.dispatcher.logger.error("Gradle -- multi-dex -- "+"Find allclassejarPath error");
                            return args;
                        }
                        if(jarPath.contains("\\")){
                            jarPath=jarPath.replace("\\","/");
                        }
                        // hookedPaths stores forward-slash paths, so each jar or classes directory
                        // is hooked at most once between aapt runs.
                        if (MyPremain.hookedPaths.contains(jarPath)) {
                            return args;
                        }else{
                            owner.dispatcher.logger.error("Gradle -- multi-dex -- "+"Jar path : "+jarPath);
                            MyMain.startHookJar(new File(jarPath),owner.dispatcher.logger,false);
                            MyPremain.hookedPaths.add(jarPath);
                            return args;
                        }
                    } else if (command.contains("\\build\\intermediates\\") || command.contains("/build/intermediates/")){
                        String jarPath= MyPremain.getProjectJarsPathFromDxCommandLine(command);
                        if(jarPath == null || jarPath.length() <=0){
                            owner.dispatcher.logger.error("Gradle -- dex -- "+"Find jarPath error");
                            return args;
                        }
                        // Jars under /pre-dexed/ are never hooked here.
                        if (MyPremain.hookedPaths.contains(jarPath)||jarPath.contains("/pre-dexed/")) {
                            //已处理同样的jar跳过
                            return args;
                        }else{
                            // Jars under build/intermediates are hooked with false. Others are
                            // hooked with true, and the classes directory from the same command is
                            // hooked as well.
                            if(jarPath.contains("/build/intermediates/")) {
                                MyMain.startHookJar(new File(jarPath), owner.dispatcher.logger, false);
                            }else{
                                MyMain.startHookJar(new File(jarPath), owner.dispatcher.logger, true);
                                //hook local build class
                                String classesPath = MyPremain.getProjectClassesPathFromDxCommandLine(command);
                                if (classesPath != null && classesPath.length() > 0) {
                                    if (!MyPremain.hookedPaths.contains(classesPath)) {
                                        //hook local class
                                        MyMain.hookClasses(new File(classesPath), owner.dispatcher.logger);
                                        MyPremain.hookedPaths.add(classesPath);
                                    }
                                }
                            }
                            MyPremain.hookedPaths.add(jarPath);
                        }
                        
                    }
                }
            }
        }
        return args;
    }
}
