/*
 * A proxy handler that takes class bytes from the second call argument and returns them rewritten
 * by a ClassWriteDispatcher. If the dispatcher returns null, the original bytes are returned. When
 * MyPremain has a non-empty targetProject, rewriting happens only if the project path or library
 * path system property contains the target path. In that case the project and library class lists
 * are gathered once and are cleared whenever the project path differs from lastProjectPath.
 */
package com.welvilio.compile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class DexInvocationHandler implements InvocationHandler {
	private ConfigHolder holder;

	DexInvocationHandler(ConfigHolder holder){
		this.holder=holder;
	}

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args)
			   {

		// The second argument must be a byte array; any other type throws ClassCastException here.
		byte[] classfileBytes = (byte[]) args[1];
		// with a target project set, only classes on its paths are rewritten
		if ((MyPremain.targetProject!=null)&&(MyPremain.targetProject.length()>0)){
			// The project path is re-read from the system property on every call, so it follows
			// whichever project is currently being built.
			MyPremain.projectPath = System.getProperty("Welvilio_ProjectPath");
			if ((MyPremain.projectPath!=null)
					&&((!MyPremain.projectPath.equals(MyPremain.lastProjectPath)))){
				MyPremain.projectClasses.clear();
			}
			String Welvilio_ProjectLibraryPath = System.getProperty("Welvilio_ProjectLibraryPath");

			// For example, a project path /p with a library path /l gives "/p;/l", while a library
			// path alone gives "/l" with no leading semicolon.
			String WelvilioPathToCheck = "";
			if (MyPremain.projectPath!=null)
				WelvilioPathToCheck += MyPremain.projectPath;
			if (Welvilio_ProjectLibraryPath!=null){
				if (WelvilioPathToCheck.length()==0)
					WelvilioPathToCheck += Welvilio_ProjectLibraryPath;
				else
					WelvilioPathToCheck += (";"+Welvilio_ProjectLibraryPath);
			}

			if (WelvilioPathToCheck.contains(MyPremain.targetPath)){
				
				// The lists are filled only while empty, so collection runs once until a project
				// path change clears them.
				if(MyPremain.projectClasses.size()<=0){
					MyPremain.collectProjectClasses(MyPremain.projectPath, holder.owner.classContext);
					MyPremain.collectLibraryClasses(MyPremain.projectPath, holder.owner.classContext);
				}
	            byte[] resultData = new ClassWriteDispatcher(
	            		holder.owner.classContext
					).visitClassBytes(classfileBytes);
	            if (resultData!=null)
	                return resultData;
	            else 
	                return classfileBytes;
			}
			else {
				// If neither path contains the target, the class passes through untouched.
				return (classfileBytes);
			}
		}
		else {

            byte[] resultData = new ClassWriteDispatcher(holder.owner.classContext).visitClassBytes(classfileBytes);
			if (resultData!=null){
				return resultData;
			}
			else{
				return classfileBytes;
			}
		}
	}
}
