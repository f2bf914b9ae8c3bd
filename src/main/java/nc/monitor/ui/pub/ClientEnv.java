/*
 * Holds client runtime flags read once from JVM system properties (debug, dev, chkl,
 * isPatchVersion) in a lazily created singleton, and runs the client license check. checkLicense
 * first asks the remote "privilegemanager" service, through URLCommuniatcor, about the given
 * domain. If that answer is not true and chkl is false, it falls back to a use counter stored as a
 * serialized Integer in the file "l" under the working directory, capped at MAXUSETIMES. Classes
 * such as DefaultController read these flags to choose which buttons to show.
 */
package nc.monitor.ui.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JOptionPane;

import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;

public class ClientEnv {
	/**客户端运行环境配置，从JVM参数获得*/
	private static ClientEnv m_inst = null;

    private boolean isDebug = false;
    
    private boolean isDev = false;
    
    private boolean isCheckLicense = false;
    
    /**
     * Upper bound on the counted uses recorded in the local counter file.
     */
    private final int MAXUSETIMES=100;
    
    private boolean isPatchVersion = false;

    /**
     * Set to true in checkLicense's finally block on every call, whatever the outcome.
     */
    public static boolean isClient = false;
    
	/**
	 * 得到客户端运行环境单例
     * 
     * @return ClientEnv
     */
    public static ClientEnv getInstance() {
        // Created on the first call; every later call returns the same instance, so the properties
        // are read only once.
        if (m_inst == null)
            m_inst = new ClientEnv();
        return m_inst;
    }

    /**
     * 私有化构造器，保证单例
     */
    private ClientEnv() {
    	String debug = System.getProperty("debug");
        // A missing property means false, and parseBoolean turns any value other than a
        // case-insensitive "true" into false.
        isDebug = debug == null ? false : Boolean.parseBoolean(debug);
        
        String dev = System.getProperty("dev");
        isDev = dev == null ? false : Boolean.parseBoolean(dev);
        
        //默认开启lisence检查服务
        String chkl = System.getProperty("chkl", "true");
        // The default of "true" keeps license checking on unless -Dchkl=false is given.
        isCheckLicense = Boolean.parseBoolean(chkl);
        
        String isPatchVersionStr = System.getProperty("isPatchVersion", "false");
        isPatchVersion = Boolean.parseBoolean(isPatchVersionStr);
    }
    
    
    public boolean isPatchVersion() {
    	return isPatchVersion;
    }

    /**
     * 检查客户端时候拥有Licence,检测使用次数.
     * 
     * @return boolean
     */
	public boolean checkLicense(String domain) throws Exception {
		boolean haveLicense = false;
		try {
			RequestInfo request = new RequestInfo();
			request.setDomain(ResourceManager.getInstance().getDomain(domain));
			request.setServiceName("privilegemanager");
			request.setMethodName("checkLicense");

			 Object oRes = URLCommuniatcor.remoteCall(request,
					ResourceManager.getInstance().getDomain(domain).getRequestURL());
			 // Only a Boolean true result grants the license; null or any other type leaves
			 // haveLicense false.
			 if (oRes!=null&&oRes instanceof Boolean&&(Boolean)oRes) {
					haveLicense=(Boolean)oRes;
			}
			if (haveLicense) {
				return true;
			}else{
				// With checking on, a missing remote license is a plain denial and the counter
				// file is never touched.
				if (isCheckLicense) {
					return false;
				}
				String filename = System.getProperty("user.dir") + "/l";
				File f = new File(filename);
				// A newly created empty file makes the ObjectInputStream constructor throw; that
				// is caught below, so o stays null and counting starts at 0.
				if (!f.exists()) {
					f.createNewFile();
				}
				
				Object o = null;
				try {
					ObjectInputStream nis = new ObjectInputStream(
							new FileInputStream(f));
					o = nis.readObject();
					nis.close();
				} catch (Exception exx) {
					exx.printStackTrace();
				}
				Integer usedtimes = new Integer(0);
				if (o != null) {
					usedtimes = (Integer) o;
				}

				// Example: a stored 99 passes and 100 is written back; a stored 100 shows the
				// dialog and returns false.
				if (usedtimes.intValue() >= MAXUSETIMES) {
					JOptionPane.showMessageDialog(null,
							"已经超过了最大使用次数,如继续使用请申请license.");
					return false;
				}
				int used = usedtimes.intValue() + 1;
				
				ObjectOutputStream nos = new ObjectOutputStream(
						new FileOutputStream(f));
				nos.writeObject(new Integer(used));
				nos.flush();
				nos.close();
			}
		} catch (Exception e) {
			// Failures in the remote call or in writing the counter are printed, and control falls
			// through to the final return.
			e.printStackTrace();
		}finally{
			isClient = true;
		}
		return false;
	}
	
    
    /**
     * 返回是否调试模式
     * 
     * @return isDebug
     */
    public boolean isDebug() {
        return isDebug;
    }
    
    public boolean isDev(){
    	return isDev;
    }
    
    public void setDev(boolean isDev){
    	this.isDev = isDev;
    }
   
}
