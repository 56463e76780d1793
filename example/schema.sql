-- The example's one table, with seven rows to page through.
-- Load it with: mysql -h127.0.0.1 -uroot test < example/schema.sql
CREATE TABLE IF NOT EXISTS demo_item (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  price DECIMAL(8,2) NOT NULL
) DEFAULT CHARSET=utf8mb4;
INSERT IGNORE INTO demo_item(id, name, price) VALUES
  (1, '苹果', 3.50), (2, '香蕉', 2.80), (3, '橙子', 4.20), (4, '葡萄', 9.90),
  (5, '西瓜', 15.00), (6, '草莓', 12.50), (7, '菠萝', 6.60);
