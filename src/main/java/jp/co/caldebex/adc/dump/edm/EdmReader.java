/*
 * Parses an EDM file as XML with the default DOM parser and turns each ENTITY element into a
 * TableDefinition, taking its P-NAME and L-NAME attributes and one column per ATTR element beneath
 * it.
 */
package jp.co.caldebex.adc.dump.edm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.caldebex.adc.dump.DefitinitionReader;
import jp.co.caldebex.adc.dump.TableDefinition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * EDMファイルからテーブル定義を読み込むリーダです。
 * 
 * ENTITY要素を1テーブル、その中のATTR要素を順に1カラムとして読み込む。
 * 
 */
public class EdmReader implements DefitinitionReader {
	
	/** テーブル要素名 */
	private static final String ENTITY = "ENTITY";
	
	/** カラム要素名 */
	private static final String ATTR = "ATTR";
	
	/** 物理名属性 */
	private static final String P_NAME = "P-NAME";
	
	/** 論理名属性 */
	private static final String L_NAME = "L-NAME";
	
	/** データ型属性 */
	private static final String DATATYPE = "DATATYPE";
	
	/** 長さ属性 */
	private static final String LENGTH = "LENGTH";
	
	/** プライマリキー属性 */
	private static final String PK = "PK";
	
	/** EDMファイルのパス */
	private String edmPath;
	
	/**
	 * 読込対象のEDMファイルを指定してリーダを生成する
	 * 
	 * @param edmPath EDMファイルのパス
	 */
	public EdmReader(String edmPath) {
		this.edmPath = edmPath;
	}
	
	/**
	 * EDMファイルからテーブル定義をファイルの順に読み込む
	 * 
	 * @return 物理テーブル名をキーにしたテーブル定義のマップ
	 * @throws IOException ファイルの読込みに失敗した場合
	 */
	@Override
	public Map<String, TableDefinition> readTableDefinition() throws IOException {
		Document document;
		try {
			// Parser setup and XML syntax errors are rethrown as IOException naming the path;
			// plain I/O errors from parse already are IOExceptions and pass through.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(edmPath));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("EDMファイルの読込みに失敗しました。パス=" + edmPath, e);
		}
		
		Map<String, TableDefinition> tableDefinitions = new LinkedHashMap<String, TableDefinition>();
		// getElementsByTagName returns every ENTITY in document order at any depth, so tables keep
		// their file order in the LinkedHashMap.
		NodeList entities = document.getElementsByTagName(ENTITY);
		for (int i = 0; i < entities.getLength(); i++) {
			Element entity = (Element) entities.item(i);
			
			List<String> physicalNames = new ArrayList<String>();
			List<String> logicalNames = new ArrayList<String>();
			List<String> dataTypes = new ArrayList<String>();
			List<String> byteSizes = new ArrayList<String>();
			List<String> pkNos = new ArrayList<String>();
			// This search covers all ATTR descendants of the entity, not only direct children, in
			// document order.
			NodeList attrs = entity.getElementsByTagName(ATTR);
			for (int j = 0; j < attrs.getLength(); j++) {
				Element attr = (Element) attrs.item(j);
				// getAttribute returns an empty string for an absent attribute, so a column
				// without PK or LENGTH gets an empty value rather than null.
				physicalNames.add(attr.getAttribute(P_NAME));
				logicalNames.add(attr.getAttribute(L_NAME));
				dataTypes.add(attr.getAttribute(DATATYPE));
				byteSizes.add(attr.getAttribute(LENGTH));
				pkNos.add(attr.getAttribute(PK));
			}
			
			TableDefinition tableDefinition = new TableDefinition(entity.getAttribute(P_NAME),
					entity.getAttribute(L_NAME), physicalNames, logicalNames, dataTypes, byteSizes, pkNos);
			// Two entities with the same P-NAME leave the later definition in the map, at the
			// position of the first.
			tableDefinitions.put(tableDefinition.getPhysicalName(), tableDefinition);
		}
		return tableDefinitions;
	}
	
	@Override
	public void close() throws IOException {
		// 読込み時にファイルを閉じているため、解放するものはない
	}
}
