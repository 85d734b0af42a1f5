package com.welvilio.compile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Returns the bytes to use in place of args[1]. The original array is kept when the class is
 * filtered out or the rewrite returns null.
 */
final class ProcessClassHandler implements InvocationHandler {

    private HandlerMap owner;

    ProcessClassHandler(HandlerMap owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        byte[] bytes =(byte[])args[1];
        // With a non-empty projectFilter, classes are rewritten only when the combined path list
        // contains resourceProjectPath.
        if (MyPremain.projectFilter != null && MyPremain.projectFilter.length() > 0) {
            MyPremain.projectPath = System.getProperty("Welvilio_ProjectPath");
            // projectClasses is emptied when the project path changes, so the next class reloads
            // it.
            if(MyPremain.projectPath != null && !MyPremain.projectPath.equals(MyPremain.previousProjectPath)){
                MyPremain.projectClasses.clear();
            }
            String Welvilio_ProjectLibraryPath = System.getProperty("Welvilio_ProjectLibraryPath");
            // Example: ProjectPath "/a" and LibraryPath "/b" give "/a;/b". If only one of them is
            // set, the result is just that value.
            String pathToCheck = "";
            if (MyPremain.projectPath != null) {
                pathToCheck = pathToCheck + MyPremain.projectPath;
            }
            if (Welvilio_ProjectLibraryPath != null) {
                if (pathToCheck.length() == 0) {
                    pathToCheck = pathToCheck + Welvilio_ProjectLibraryPath;
                }else{
                    pathToCheck = pathToCheck + ";" + Welvilio_ProjectLibraryPath;
                }
            }
            if (!pathToCheck.contains(MyPremain.resourceProjectPath)) {
                //路径不含当前工程，不修改class
                return bytes;
            }else{
                //此处修改某个工程的Class
                if(MyPremain.projectClasses.size() <=0){
                    MyPremain.collectProjectClasses(MyPremain.projectPath, owner.dispatcher.logger);
                    MyPremain.collectLibraryClasses(MyPremain.projectPath, owner.dispatcher.logger);
                }
                byte[] resultBytes = new ClassWriteDispatcher(owner.dispatcher.logger).visitClassBytes(bytes);
                if(resultBytes != null){
                    bytes = resultBytes;
                }
                return bytes;
            }
        }else{
            byte[] resultBytes = new ClassWriteDispatcher(owner.dispatcher.logger).visitClassBytes(bytes);
            if(resultBytes != null){
                bytes = resultBytes;
            }
        }
        return bytes;
    }
}
