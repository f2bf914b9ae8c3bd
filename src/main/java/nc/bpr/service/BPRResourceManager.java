/*
 * Finds the BPR module configuration XML files and reads them into HashVO records for one data
 * source. The data source name comes from the BPRExecParaVO. The product version is read from that
 * data source through the shared DBMonitor, and it decides whether files come from the 5.x or 6.x
 * configuration directory. getAllModulesInfo resets the parameters for a data source before
 * listing, while getBPRConfigXmls(String) and getConfigVOs pick one file and parse its item
 * elements.
 */
package nc.bpr.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import nc.bpr.vo.BPRExecParaVO;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.db.DBMonitor;

public class BPRResourceManager {
	
	/**
	 * Looked up once when the class loads and shared by every instance; confirmConfigPath runs its
	 * version query through it.
	 */
	private static DBMonitor dbmonitor = (DBMonitor)ServiceHolder.getInstance().getServer("dbmonitor");
	
	/**
	 * confirmConfigPath writes the version into this object directly, so it must already exist
	 * when the version lookup runs.
	 */
	private BPRExecParaVO param = null;
	
	private File[] xmlFiles = null;
	public BPRResourceManager(){}
	
	public BPRResourceManager(BPRExecParaVO paraVO) {
		param = paraVO;
	}
	
	public static DBMonitor getDBMonitor() {
		return dbmonitor;
	}
	
	public String getDataSource() {
		return param.getDataSrcName();
	}
	
	/**
	 * Lists the .xml files of the version directory and caches them in xmlFiles. A missing path,
	 * an unreadable directory or a directory with no .xml files all throw the same
	 * RemoteException.
	 */
	private File[] getBPRConfigXmls() throws RemoteException {
		if(Toolkit.isEmpty(xmlFiles)) {
			String msg = "未找到BPR插件路径，路径设置错误或版本不兼容";
			String path = getConfigPath();
			if(Toolkit.isEmpty(path))
				throw new RemoteException(msg);
			
			// listFiles yields null when the path is not a readable directory, which is checked
			// next.
			xmlFiles = new File(path).listFiles();			
			if(xmlFiles == null)
				throw new RemoteException(msg);
			List<File> retFiles = new ArrayList<File>();
			for(File f : xmlFiles)
				if(f.getName().endsWith(".xml"))
					retFiles.add(f);
			
			if(Toolkit.isEmpty(retFiles))
				throw new RemoteException(msg);
			
			// The cache keeps only the .xml entries, so later callers never see other files.
			xmlFiles = retFiles.toArray(new File[retFiles.size()]);
		}
		
		return xmlFiles;
	}
	
	/**
	 * Matches the exact file name against the cached list; no match throws instead of returning
	 * null.
	 */
	public File getBPRConfigXmls(String fileName) throws RemoteException {
		File retFile = null;
		
		for(File file : getBPRConfigXmls()) {
			if(fileName.equals(file.getName())) {
				retFile = file;
				break;
			}
		}
		
		if(Toolkit.isEmpty(retFile)) {
			throw new RemoteException("未找到指定的BPR配置文件【" + fileName + "】");
		}
		
		return retFile;
	}
	
	/**
	 * A null file or any parse failure is logged and returns null, so callers must check for null.
	 */
	public HashVO[] getConfigVOs(File file) throws RemoteException {
		if(Toolkit.isEmpty(file)) {
			System.out.println("nc.bpr.service.BPRResourceManager.getConfigVOs(File)传入参数为空");
			return null;
		}
		
		try {
			return Xml2HashVO.convertToVO(file.getPath(), "item");
		} catch(Exception e) {
			System.out.println("解析文件" + file.getName() + "时发生错误");
			e.printStackTrace();
		}
			
		return null;
	}

	private BPRExecParaVO getParamVO() {
		if(Toolkit.isEmpty(param)) 
			setDefaultParamVO();
		return param;
	}
	private void setDefaultParamVO() {
		param = new BPRExecParaVO();
	}
	
	
	/**
	 * Example: version 6.3 gives bpr_nc_version_6x and then ./conf/bpr/6.x/. Any other key returns
	 * null, which getBPRConfigXmls turns into an error. Each getNCVersion call runs the database
	 * query again.
	 */
	private String getConfigPath() throws RemoteException {
		if("bpr_nc_version_5x".equals(getNCVersion()))
			return "./conf/bpr/5.x/";
		if("bpr_nc_version_6x".equals(getNCVersion()))
			return "./conf/bpr/6.x/";
	
		return null;
	}
	
	/**
	 * A version starting with neither 5. nor 6. returns null.
	 */
	private String getNCVersion() throws RemoteException {
		confirmConfigPath();
		String version = getParamVO().getVersion();
		if(Toolkit.isEmpty(version))
			throw new RemoteException("BPR分析版本未设置");
		if(version.startsWith("5."))
			return "bpr_nc_version_5x";
		if(version.startsWith("6."))
			return "bpr_nc_version_6x";
		
		return null;
	}
	
	/**
	 * Reads the first module-summary element of each file. Only files where it is found yield a
	 * record, holding its name attribute and the file name. Files that fail to parse are logged
	 * and left out.
	 */
	public HashVO[] getAllModulesInfo(String dataSrcName) throws RemoteException {
		param = new BPRExecParaVO();
		param.setDataSrcName(dataSrcName);
		
		File[] files = getBPRConfigXmls();
		if(Toolkit.isEmpty(files))
			throw new RemoteException("未找到任何模块的配置文件");
		
		List<HashVO> list = new ArrayList<HashVO>();
		HashVO vo = null;
		for(File f : files) {
			vo = new HashVO();
			HashVO[] vos = null;
			try {
				vos =  Xml2HashVO.convertToVO(new FileInputStream(f), "module-summary");
			} catch (FileNotFoundException e) {
				System.out.println("解析文件【" + f.getName() + "】时发生异常，请检查格式");
				e.printStackTrace();
			} catch (Exception e) {
				System.out.println("解析文件【" + f.getName() + "】时发生未知异常");
				e.printStackTrace();
			}
			if (Toolkit.isEmpty(vos)) {
				System.out.println("文件【" + f.getName() + "】没有指定模块名称");
				vo.setAttributeValue("module-summary", f.getName());
			} else {
				vo.setAttributeValue("module-summary", vos[0].getStringValue("name"));
				vo.setAttributeValue("filename", f.getName()); //xml名称
				list.add(vo);
			}
		}
		
		return list.toArray(new HashVO[list.size()]);
	}
	
	/**
	 * When no version row comes back, it falls back to 6., so the 6.x directory is used. Any
	 * failure, including a query error, becomes a RemoteException with a fixed message.
	 */
	private void confirmConfigPath() throws RemoteException {
		String sql = "select version from sm_product_version where productcode = '9801'";
		String msg = "查找产品版本出错";
		
		try {
			HashVO[] vos = (HashVO[])getDBMonitor().exec(getDataSource(), sql);
			if(Toolkit.isEmpty(vos) || Toolkit.isEmpty(vos[0])) {
				vos = new HashVO[1];
				vos[0] = new HashVO();
				vos[0].setAttributeValue("version", "6.");
			}
			param.setVersion(vos[0].getStringValue("version"));
		} catch(Exception e) {
			e.printStackTrace();
			throw new RemoteException(msg);
		}
	}
	
}
